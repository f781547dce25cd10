/*
 * Opens the tournament screen, first registering when no config is stored, and drives the popup
 * activity it starts: its size, cookie, URL, the two JavaScript bridges, link handling, the load
 * error message and closing. A first server refuses /init and a second one then serves the screen,
 * so the registration made by showTournamentScreen can be counted. Link checks go through opened,
 * and bridge methods are called by name through call.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import host.Host;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** The tournament popup, its page bridge and its link handling. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    @Test
    public void theTournamentScreenOpensThePopupAndItsPageWorks() throws Exception {
        final StandInServer unreachable = Host.server();
        // A 500 answer to /init leaves no config stored.
        unreachable.reply("/init", 500, "{}");
        final Activity game = Host.device();
        Meltedex.init(Host.APP_ID, Host.SECRET, game);
        Host.waitFor(() -> unreachable.received("/init").size() == 1);

        // without a config the screen registers first, then opens
        final StandInServer server = Host.server();
        Meltedex.showTournamentScreen();
        Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(1, server.received("/init").size());
        Intent popup = shadowOf(game).getNextStartedActivity();
        assertEquals(MeltedexActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(server.url + "/tournament", popup.getStringExtra(Config.EXTRA_WEB_VIEW_URL));
        assertEquals(StandInServer.COOKIE, popup.getStringExtra(Config.EXTRA_COOKIES));
        // The popup's width and height are passed as percentages of the screen, 80 and 70.
        assertEquals(80, popup.getIntExtra(Config.EXTRA_POPUP_WIDTH, 0));
        assertEquals(70, popup.getIntExtra(Config.EXTRA_POPUP_HEIGHT, 0));

        // offline
        Host.online(false);
        Meltedex.showTournamentScreen();
        Host.waitFor(() -> true);
        // Offline, showTournamentScreen only shows a toast.
        assertEquals("Please check internet connection", ShadowToast.getTextOfLatestToast());
        Host.online(true);

        // the popup: sized by the percentages, cookie set, URL loaded, both bridges offered
        MeltedexActivity activity = Robolectric.buildActivity(MeltedexActivity.class, popup).setup().get();
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        MeltedexWebView popupView = (MeltedexWebView) frame.getChildAt(0);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Sizes are the percentage of the display truncated to int: a 480 pixel width gives 384.
        assertEquals((int) (metrics.widthPixels * 0.8f), popupView.getLayoutParams().width);
        assertEquals((int) (metrics.heightPixels * 0.7f), popupView.getLayoutParams().height);
        WebView webView = (WebView) popupView.getChildAt(0);
        ShadowWebView page = shadowOf(webView);
        assertEquals(server.url + "/tournament", page.getLastLoadedUrl());
        // The cookie from the intent is set for the tournament URL before it loads.
        assertTrue(CookieManager.getInstance().getCookie(server.url + "/tournament").contains(StandInServer.COOKIE));
        Object exposed = page.getJavascriptInterface("MeltedexExposed");
        assertTrue(page.getJavascriptInterface("WebInterface") instanceof WebInterface);

        // MeltedexExposed
        call(exposed, "saveOnDisk", "best", "42");
        assertEquals("42", call(exposed, "getFromDisk", "best"));
        call(exposed, "showToast", "Well played", 0);
        assertEquals("Well played", ShadowToast.getTextOfLatestToast());
        call(exposed, "shareOnWhatsapp", "Beat me");
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing to the named package puts the message in EXTRA_TEXT.
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Beat me", share.getStringExtra(Intent.EXTRA_TEXT));
        call(exposed, "showShareOption", "I scored 10", "Tournament", "http://game.example");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent carrying the subject and text.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tournament", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 10", email.getStringExtra(Intent.EXTRA_TEXT));

        // links
        WebViewClient client = page.getWebViewClient();
        assertEquals("market://details?id=com.game", opened(activity, client, webView, "market://details?id=com.game").getDataString());
        assertEquals("com.facebook.katana", opened(activity, client, webView, "fb://profile/42").getPackage());
        assertEquals("com.twitter.android", opened(activity, client, webView, "https://twitter.com/game").getPackage());
        Intent whatsapp = opened(activity, client, webView, "whatsapp://send?text=Join me");
        assertEquals("Join me", whatsapp.getStringExtra("text"));
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("market://details?id=com.not.installed",
                opened(activity, client, webView, "app://open?id=com.not.installed").getDataString());
        // Pages on the server's own host and mailto links are left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, server.url + "/leaderboard"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "mailto:player@example.com"));
        // another host's page opens outside, where the bridges are not offered
        assertEquals("http://elsewhere.example/page", opened(activity, client, webView, "http://elsewhere.example/page").getDataString());

        // a load error shows the retry message
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", server.url + "/tournament");
        // A load error replaces the page with a LinearLayout whose first child is the retry
        // message.
        TextView message = (TextView) ((LinearLayout) popupView.getChildAt(0)).getChildAt(0);
        assertTrue(message.getText().toString().startsWith("Apologies for any inconvenience."));

        // playNow closes the popup
        call(exposed, "playNow");
        // playNow finishes the popup activity.
        assertTrue(activity.isFinishing());

        // WebInterface.reloadSession: the session expired, so the device registers again
        ((WebInterface) page.getJavascriptInterface("WebInterface")).reloadSession("Session expired");
        Host.waitFor(() -> server.received("/init").size() == 2);
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
    }

    private static Intent opened(Activity activity, WebViewClient client, WebView view, String url) {
        // The URL is the failure message, so a failing link names itself; the intent returned is
        // the one the link started.
        assertTrue(url, client.shouldOverrideUrlLoading(view, url));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(url, intent);
        return intent;
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // getMethods lists only public methods, and the first one with the name is invoked
        // whatever its parameter types.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
