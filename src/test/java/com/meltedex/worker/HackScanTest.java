/*
 * Registers the device while a tournament is live, puts a watched package among the running
 * processes and checks how Meltedex's scan, started by onResume and stopped by onPause, sets
 * hackDetected, warns with a toast and makes postScore and postScoreJson fail. Once no tournament
 * is live, scores go through again.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import host.Host;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** While a tournament is live, the running processes are scanned for watched apps. */
@RunWith(RobolectricTestRunner.class)
public class HackScanTest {

    @Test
    public void aWatchedAppStopsScoresWhileATournamentIsLive() throws Exception {
        Host.server();
        final Activity game = Host.device();
        ActivityManager.RunningAppProcessInfo cheat = new ActivityManager.RunningAppProcessInfo();
        cheat.processName = "com.speed.hack"; // one of the server's hack_apps
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo();
        self.processName = game.getPackageName();
        // The running processes are the game itself and one package the server lists as a hack
        // app.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(self, cheat));

        // hackDetected holds the string "true" or "false", read by reflection.
        final Field hackDetected = Meltedex.class.getDeclaredField("hackDetected");
        hackDetected.setAccessible(true);
        Meltedex.init(Host.APP_ID, Host.SECRET, game);
        Host.waitFor(() -> PrefsStore.isTournamentLive(game));

        // paused before the first scan: nothing is found
        Meltedex.onResume(Host.SECRET);
        Meltedex.onPause();
        Thread.sleep(2500);
        assertEquals("false", hackDetected.get(Meltedex.getReference()));

        // the scan started by the next resume finds it; the resume after warns
        Meltedex.onResume(Host.SECRET);
        // The scan runs after this resume returns, so no toast appears yet.
        assertNull(ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> "true".equals(hackDetected.get(Meltedex.getReference())));
        // The resume after the detection shows the warning toast.
        Meltedex.onResume(Host.SECRET);
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A malicious app is detected. Close that to play ongoing tournament.", ShadowToast.getTextOfLatestToast());
        // With the flag set and a tournament live, both score calls return false.
        assertFalse(Meltedex.postScore(Host.SECRET, "10"));
        assertFalse(Meltedex.postScoreJson(Host.SECRET, "{\"score\":10}"));

        // with no tournament live the score goes through
        PrefsStore.setTournamentStatus(game, false);
        // Once the tournament is no longer live, the same score is accepted.
        assertTrue(Meltedex.postScore(Host.SECRET, "10"));
    }
}
