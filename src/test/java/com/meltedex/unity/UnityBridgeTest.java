/*
 * Calls the MeltedexUnityPlugin singleton as Unity would and checks that requests reach the server
 * and that the tournament status comes back as a UnitySendMessage call logged under the "Unity"
 * tag.
 */
package com.meltedex.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Unity drives the tournament SDK through MeltedexUnityPlugin. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    @Test
    public void unityCallsReachTheServerAndTheStatusComesBack() throws Exception {
        final StandInServer server = Host.server();
        final Activity game = Host.device();
        MeltedexUnityPlugin plugin = (MeltedexUnityPlugin) MeltedexUnityPlugin.instance();
        plugin.init(Host.APP_ID, Host.SECRET);
        // Init reports a live tournament back to MeltedexManager.
        Host.waitFor(() -> Host.logged("Unity", "MeltedexManager.OnTournamentInfoFetched(true)"));

        plugin.postScore(Host.SECRET, "1234");
        plugin.postScoreJson(Host.SECRET, "{\"score\":5}");
        // The plain score and the JSON score each post to /save_score.
        Host.waitFor(() -> server.received("/save_score").size() == 2);

        plugin.showTournamentScreen();
        Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(server.url + "/tournament", shadowOf(game).getNextStartedActivity().getStringExtra("WebViewUrl"));

        // A resume answer with is_tournament false makes the callback report false.
        server.reply("/resume", 200, "{\"result\":true,\"is_tournament\":false,\"url_meltedex_button\":\"\"}");
        plugin.onResume(Host.SECRET);
        Host.waitFor(() -> Host.logged("Unity", "MeltedexManager.OnTournamentInfoFetched(false)"));
        plugin.onPause();
        // Only init and onResume sent /resume, so onPause sent none.
        assertEquals(2, server.received("/resume").size());
    }
}
