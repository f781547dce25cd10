package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** After init the GCM token is posted and stored, and not posted again. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void tokenIsPostedOnceAndStored() throws Exception {
        StandInServer server = Host.server();
        final Activity game = Host.device();
        Meltedex.init(Host.APP_ID, Host.SECRET, game);
        Host.waitFor(() -> server.received("/register_push").size() == 1 && PrefsStore.getRegistrationId(game) != null);

        String token = PrefsStore.getRegistrationId(game);
        assertNotNull(token);
        assertEquals(token, Host.data(server.received("/register_push").get(0), "5e5510n1d0000042").getString("token"));
        assertEquals(StandInServer.COOKIE, server.received("/register_push").get(0).header("Cookie"));

        MeltedexGCM.onRegisterGCM(game, Config.PUSH_SENDER_ID, Meltedex.getReference());
        // The sleep gives any background post time to reach the server; the waitFor after it only
        // idles the main looper once, since its condition is already true.
        Thread.sleep(500);
        Host.waitFor(() -> true);
        assertEquals(1, server.received("/register_push").size());
        assertEquals(token, PrefsStore.getRegistrationId(game));
    }
}
