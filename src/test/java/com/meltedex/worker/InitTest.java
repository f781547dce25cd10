/*
 * Checks Meltedex.init's registration request to /init and what it stores afterwards, and that
 * init refuses a missing app id, secret or activity.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Meltedex.init registers the device. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initRegistersTheDeviceAndKeepsTheTournament() throws Exception {
        StandInServer server = Host.server();
        final Activity game = Host.device();

        // init returns true at once; registration finishes later, so the test waits for the stored
        // tournament id.
        assertTrue(Meltedex.init(Host.APP_ID, Host.SECRET, game));
        Host.waitFor(() -> PrefsStore.getTournamentId(game) != null);

        StandInServer.Request init = server.received("/init").get(0);
        assertEquals("POST", init.method);
        // Basic authorisation encodes "ANDROID_ID:APP_ID" in Base64 without line wraps.
        assertEquals("Basic " + Base64.encodeToString((Host.ANDROID_ID + ":" + Host.APP_ID).getBytes(), Base64.NO_WRAP),
                init.header("Authorization"));
        // The request payload is decoded with the IV from DeviceUtils.
        JSONObject data = Host.data(init, DeviceUtils.getIV());
        assertEquals(Build.MODEL, data.getString("device_model"));
        assertEquals(Build.MANUFACTURER, data.getString("device_make"));
        assertEquals("en", data.getString("language_code"));
        assertEquals(Host.IMEI, data.getString("imei"));
        assertEquals(Host.ANDROID_ID, data.getString("user_id"));
        assertEquals(Build.VERSION.RELEASE, data.getString("os_version"));
        assertEquals("com.sdkbundle.sample", data.getString("bundle_id"));
        assertEquals("1.0", data.getString("bundle_version"));
        // A first init reports a fresh install; afterwards the install state reads "USED".
        assertEquals("1", data.getString("is_fresh_install"));

        assertEquals("5e5510n1d0000042", PrefsStore.getTournamentId(game));
        assertEquals("USED", PrefsStore.getInstallState(game));
        // The server's cookie is kept for later requests.
        assertEquals(StandInServer.COOKIE, Meltedex.getReference().getCookies());
    }

    @Test
    public void initWithoutAppIdSecretOrActivityFails() {
        Activity game = Host.device();
        // A null app id, secret or activity each makes init return false.
        assertFalse(Meltedex.init(null, Host.SECRET, game));
        assertFalse(Meltedex.init(Host.APP_ID, null, game));
        assertFalse(Meltedex.init(Host.APP_ID, Host.SECRET, null));
    }
}
