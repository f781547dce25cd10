/*
 * Sends a GCM receive broadcast carrying an "alert" extra and checks that it becomes a
 * notification whose text is the alert, whose title is the app label and whose tap opens the game
 * activity.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A GCM message becomes a notification that opens the game. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    @Test
    public void aMessageIsShownAsANotificationThatOpensTheGame() throws Exception {
        Activity game = Host.device();
        Context app = game.getApplicationContext();
        // the host declares its label as literal text, so there is no label resource
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Literal Game";
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Round 2 starts");
        app.sendOrderedBroadcast(message, null);
        // Waiting on a condition that is already true lets queued main-looper work, including the
        // receiver, run.
        Host.waitFor(() -> true);

        Intent started = shadowOf(game.getApplication()).getNextStartedService();
        assertEquals(MeltedexGCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the started service without running it, so the service is built and
        // started with the captured intent.
        Robolectric.buildIntentService(MeltedexGCMIntentService.class, started).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(notifications).size() == 1);

        // The notification is posted with id 0.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Round 2 starts", shadowOf(notification).getContentText());
        assertEquals("Literal Game", shadowOf(notification).getContentTitle());
        assertEquals(Host.GameActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
