/*
 * Covers Meltedex score posting. Calls made before init, or with a bad key or a null argument,
 * return false. A plain score goes out with a checksum, cookie and Basic auth, and a JSON score
 * goes out without a checksum. An is_show_popup reply opens the tournament web view with
 * is_best_score appended. A code 999 reply makes the SDK call /init again and resend the score
 * under the new session.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Scores are queued and posted to /save_score. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
    /**
     * Used as the IV to decrypt request data; the /init reply later hands out another session id,
     * and the resent score decrypts with that one instead.
     */
    static final String SESSION = "5e5510n1d0000042";

    @Test
    public void scoresArePostedWithChecksumAndCookieAndResentAfterTheSessionExpires() throws Exception {
        final StandInServer server = Host.server();
        final Activity game = Host.device();
        assertFalse("before init", Meltedex.postScore(Host.SECRET, "10"));
        assertFalse("before init", Meltedex.postScoreJson(Host.SECRET, "{}"));
        Meltedex.init(Host.APP_ID, Host.SECRET, game);
        // Waiting for the cookies makes sure init's reply has been handled before the score calls
        // start.
        Host.waitFor(() -> Meltedex.getReference().getCookies() != null);
        assertFalse(Meltedex.postScore(Host.SECRET, null));
        assertFalse(Meltedex.postScore("not the key", "10"));
        assertFalse(Meltedex.postScoreJson(Host.SECRET, null));
        assertFalse(Meltedex.postScoreJson(null, "{}"));

        assertTrue(Meltedex.postScore(Host.SECRET, "1234"));
        Host.waitFor(() -> server.received("/save_score").size() == 1);
        StandInServer.Request save = server.received("/save_score").get(0);
        JSONObject data = Host.data(save, SESSION);
        assertEquals("1234", data.getString("score"));
        assertEquals(1234, recombined(data.getString("checksum")));
        assertEquals(StandInServer.COOKIE, save.header("Cookie"));
        // The Authorization header is Basic with Base64 of "androidId:appId", here
        // "9774d56d682e549c:app-42".
        assertEquals("Basic " + Base64.encodeToString((Host.ANDROID_ID + ":" + Host.APP_ID).getBytes(), Base64.NO_WRAP),
                save.header("Authorization"));

        // a JSON score goes the same way, without a checksum
        assertTrue(Meltedex.postScoreJson(Host.SECRET, "{\"level\":3,\"score\":10}"));
        Host.waitFor(() -> server.received("/save_score").size() == 2);
        data = Host.data(server.received("/save_score").get(1), SESSION);
        assertEquals("{\"level\":3,\"score\":10}", data.getString("score"));
        assertFalse(data.has("checksum"));

        // a best score opens the popup; the flag joins the URL with "?"
        server.reply("/save_score", 200, "{\"result\":true,\"is_show_popup\":true}");
        Meltedex.postScore(Host.SECRET, "2000");
        Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(server.url + "/tournament?is_best_score=true",
                shadowOf(game).getNextStartedActivity().getStringExtra(Config.EXTRA_WEB_VIEW_URL));

        // code 999: the session expired, so the device registers again and the score is resent
        server.reply("/init", 200, "{\"result\":true,\"session_id\":\"n3w5e5510n000043\",\"is_post_score\":true,"
                + "\"url_webview\":\"" + server.url + "/tournament?lang=en\",\"is_show_button\":\"true\","
                + "\"webview_width_percentage\":80,\"webview_height_percentage\":70}");
        // Both replies are queued before the post; the /save_score reply is swapped for a success
        // only after the second /init is seen, so the resent score gets the popup reply.
        server.reply("/save_score", 200, "{\"result\":false,\"code\":999,\"msg\":\"session expired\"}");

        Meltedex.postScore(Host.SECRET, "77");
        Host.waitFor(() -> server.received("/init").size() >= 2);
        server.reply("/save_score", 200, "{\"result\":true,\"is_show_popup\":true}");
        Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);

        // The resent score is the last request the server saw, and its data decrypts with the new
        // session id as the IV.
        StandInServer.Request resent = server.requests.get(server.requests.size() - 1);
        assertEquals("/save_score", resent.path);
        assertEquals("77", Host.data(resent, "n3w5e5510n000043").getString("score"));
        // the flag joins a URL that has a query with "&"
        assertEquals(server.url + "/tournament?lang=en&is_best_score=true",
                shadowOf(game).getNextStartedActivity().getStringExtra(Config.EXTRA_WEB_VIEW_URL));
    }

    /**
     * ORs the comma-separated parts back together, e.g. "1024,210" gives 1024 | 210 = 1234, so the
     * check passes whenever the parts' bits combine to the score.
     */
    private static long recombined(String checksum) {
        long score = 0;
        for (String part : checksum.split(",")) {
            score |= Long.parseLong(part);
        }
        return score;
    }
}
