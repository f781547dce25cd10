/*
 * Drives Meltedex.onResume through init, two rejected keys, a success that clears the tournament
 * flag and a server error. Each time it checks the /resume count, the stored flag and what reached
 * the CallbackHandler as "live message" strings.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Meltedex.onResume posts /resume, stores whether a tournament is live and tells the CallbackHandler. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

    @Test
    public void resumeReportsWhetherATournamentIsLive() throws Exception {
        StandInServer server = Host.server();
        final Activity game = Host.device();
        final List<String> heard = new CopyOnWriteArrayList<String>();
        Meltedex.init(Host.APP_ID, Host.SECRET, game);
        Meltedex.setCallbackHandler((live, message) -> heard.add(live + " " + message));
        // init ends with a resume
        Host.waitFor(() -> heard.size() == 1);
        assertEquals("true Tournament is live", heard.get(0));
        assertTrue(PrefsStore.isTournamentLive(game));

        // Neither call may post: the count checked below is 2, made up of the init resume and the
        // upper-cased key, so a wrong or null key is refused and the key match ignores case.
        Meltedex.onResume("not the key");
        Meltedex.onResume(null);
        server.reply("/resume", 200, "{\"result\":true,\"is_tournament\":false,\"url_meltedex_button\":\"None today\"}");
        Meltedex.onResume(Host.SECRET.toUpperCase());
        Host.waitFor(() -> heard.size() == 2);
        assertEquals("false None today", heard.get(1));
        assertFalse(PrefsStore.isTournamentLive(game));
        assertEquals(2, server.received("/resume").size());
        // The second request's decrypted data names the user by the Android id that Host.device
        // stored.
        assertEquals(Host.ANDROID_ID, Host.data(server.received("/resume").get(1), "5e5510n1d0000042").getString("user_id"));

        // a failed resume keeps the stored flag and tells nobody
        server.reply("/resume", 500, "{}");
        Meltedex.onResume(Host.SECRET);
        Host.waitFor(() -> server.received("/resume").size() == 3);
        // Waiting on the request count does not wait for the reply to be handled, so the pause
        // gives a stray callback time to show up before the count is checked.
        Thread.sleep(200);
        assertEquals(2, heard.size());
        assertFalse(PrefsStore.isTournamentLive(game));
    }
}
