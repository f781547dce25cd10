/*
 * Exercises ReEngagementActivity and ReEngagementService under Robolectric, checking through log
 * tags and shadows what each does with a zone id in its start intent. The activity loads the
 * zone's ad behind a progress dialog and hands over to the game. The service records a flag, loads
 * the ad and logs a wake-lock release on every start.
 */
package com.sysabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The re-engagement screen and service. The hidden names decode to "", so the zone id travels under "". */
@RunWith(RobolectricTestRunner.class)
public class ReEngagementTest {

    @Test
    public void theActivityShowsTheZonesAdThenOpensTheGame() {
        Activity game = Host.device();
        IntentFilter hidden = new IntentFilter("");
        hidden.addCategory("");
        // Registering the filter on GameActivity lets the intent the screen starts resolve to it,
        // which the class-name check below needs.
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(new ComponentName(game, Host.GameActivity.class), hidden);

        Intent start = new Intent(game, ReEngagementActivity.class).putExtra("", "zone-7");
        Activity screen = Robolectric.buildActivity(ReEngagementActivity.class, start).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // The dialog was created but is no longer showing by the end of setup.
        assertFalse(loading.isShowing());
        assertTrue(Host.logged("AdController", "loadAd zone-7"));
        assertEquals(Host.GameActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theActivityWithoutExtrasLoadsNothing() {
        Activity game = Host.device();
        Activity screen = Robolectric.buildActivity(ReEngagementActivity.class, new Intent(game, ReEngagementActivity.class))
                .setup().get();
        // Without a zone extra the screen skips the loading step entirely but still finishes.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowLog.getLogsForTag("AdController").isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theServiceRecordsTheFlagLoadsTheAdAndReleasesTheWakeLock() {
        Intent start = new Intent().putExtra("", "zone-9");
        ReEngagementService service = Robolectric.buildService(ReEngagementService.class, start).create().get();
        // onStartCommand is called directly, on top of create(), so that its return value can be
        // checked.
        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 1));
        assertTrue(service.getSharedPreferences("", Activity.MODE_PRIVATE).getBoolean("", false));
        assertTrue(Host.logged("AdController", "loadReEngagement zone-9"));
        assertEquals(1, ShadowLog.getLogsForTag("AdWakeLock").size());

        // A null intent, such as a START_STICKY restart delivers, loads no ad but still logs a
        // second wake-lock release.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals(2, ShadowLog.getLogsForTag("AdWakeLock").size());
        assertEquals(1, ShadowLog.getLogsForTag("AdController").size());
    }
}
