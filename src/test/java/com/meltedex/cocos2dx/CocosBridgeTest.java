/*
 * Calls MeltedexCocos2DXPlugin's static entry points in the order a Cocos2d-x activity would,
 * onCreate and onStart before initialising with the app id and secret, and checks that each
 * reaches the server or starts the popup activity.
 */
package com.meltedex.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Cocos2d-x drives the tournament SDK through MeltedexCocos2DXPlugin. */
@RunWith(RobolectricTestRunner.class)
public class CocosBridgeTest {

    @Test
    public void nativeCallsReachTheServer() throws Exception {
        final StandInServer server = Host.server();
        final Activity game = Host.device();
        MeltedexCocos2DXPlugin.onCreate(game);
        MeltedexCocos2DXPlugin.onStart();
        MeltedexCocos2DXPlugin.initializeMeltedexJNI(Host.APP_ID, Host.SECRET);
        // Initialising sends one /resume request.
        Host.waitFor(() -> server.received("/resume").size() == 1);

        MeltedexCocos2DXPlugin.postScoreOnMeltedexTournamnetJNI(Host.SECRET, "1234");
        MeltedexCocos2DXPlugin.postScoreJsonOnMeltedexTournamnetJNI(Host.SECRET, "{\"score\":5}");
        // The plain score and the JSON score each post to /save_score.
        Host.waitFor(() -> server.received("/save_score").size() == 2);

        MeltedexCocos2DXPlugin.tournamentButtonPressed();
        Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        // The tournament button starts an activity whose WebViewUrl is the server's tournament
        // page.
        assertEquals(server.url + "/tournament", shadowOf(game).getNextStartedActivity().getStringExtra("WebViewUrl"));

        MeltedexCocos2DXPlugin.onResume(Host.SECRET);
        // onResume sends the second /resume; the calls after it only need to run without throwing.
        Host.waitFor(() -> server.received("/resume").size() == 2);
        MeltedexCocos2DXPlugin.onPause();
        MeltedexCocos2DXPlugin.onStop();
        MeltedexCocos2DXPlugin.onDestroy();
    }
}
