/*
 * Exercises the ad waterfall singleton under Robolectric, with each test starting from a fresh
 * instance and an empty Parse store. A test seeds a Game row and one AdNetwork plus Frequency row
 * per network, then runs prepare, sets the recording delegate and runs onCreate, in the order the
 * host uses. Results are read from three places: the delegate's loaded and displayed lists, the
 * Parse rows the waterfall saves (Device, Install, Impressions), and messages logged under the
 * "adnetwork4" tag. Network start-up completes asynchronously, so tests wait on log counts before
 * calling cacheAd or showAd.
 */
package com.fenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import host.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The ad waterfall over the ad SDKs, configured from Parse rows. */
@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
    /**
     * Integer network codes that cacheAd and showAd accept and that the delegate receives; RANDOM
     * passed to cacheAd caches every configured network that maps to a code.
     */
    static final int CHARTBOOST = 0, HEYZAP = 1, APPLOVIN = 2, ADMOB = 3, LEADBOLT = 4, LEADBOLT_WALL = 5,
            ADBUDDIZ = 8, RANDOM = 10;

    /** The host's delegate. */
    static class Delegate implements AdNetworkInterface {
        /**
         * Copy-on-write lists let callbacks append from another thread while assertions read them.
         */
        final List<Integer> loaded = new CopyOnWriteArrayList<Integer>();
        final List<Integer> displayed = new CopyOnWriteArrayList<Integer>();
        /**
         * Returned by shouldDisplayInterStitialAdDL; false makes the waterfall refuse to show an
         * interstitial.
         */
        boolean display = true;
        /**
         * Returned by isAutoCacheDL; false stops a network from being cached again after it shows.
         */
        boolean autoCache = true;

        public void adLoadedDL(int adNetwork) {
            loaded.add(adNetwork);
        }

        public void adDisplayedDL(int adNetwork) {
            displayed.add(adNetwork);
        }

        public boolean shouldDisplayInterStitialAdDL() {
            return display;
        }

        public boolean isAutoCacheDL() {
            return autoCache;
        }
    }

    Activity game;
    ParseObject gameRow;
    WaterfallAds ads;
    Delegate delegate = new Delegate();

    @Before
    public void freshWaterfallAndParse() throws Exception {
        // The singleton must be cleared before instance() below, or state from an earlier test
        // carries over; clearing the Parse store likewise keeps earlier rows out of queries.
        Host.setStatic(WaterfallAds.class, "_instance", null);
        ((List<?>) field(ParseObject.class, "store")).clear();
        game = Host.device();
        ads = WaterfallAds.instance();
    }

    /** The rows the service would hold, then prepare and onCreate as the host calls them. */
    void start(int occurrence, Object... networks) throws Exception {
        // The networks arguments come in triples of name, frequency and adKeys; for example
        // start(0, "Chartboost", 10, "cbApp, cbSignature") saves one Game row, one AdNetwork row
        // and one Frequency row weighting that network 10.
        gameRow = row("Game", "bundleName", game.getPackageName(), "version", "1.0", "occurrence", occurrence);
        for (int i = 0; i < networks.length; i += 3) {
            // A null adKeys is skipped by row, so that Frequency row has no keys and its network
            // logs "Keys missing" instead of starting.
            row("Frequency", "game", gameRow, "adNetwork", row("AdNetwork", "name", networks[i]), "isActive", true,
                    "frequency", networks[i + 1], "adKeys", networks[i + 2]);
        }
        // prepare reads the Parse keys from the application's manifest metadata, so they must be
        // in place before it runs; without them it logs no "initialising Parse".
        Bundle metaData = new Bundle();
        metaData.putString("parseKeys", "parseApp, parseClient");
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
        ads.prepare(game);
        // The delegate is set after prepare and before onCreate, so onCreate's callbacks reach it.
        ads.s_fenreRenDelegate = delegate;
        ads.onCreate(game);
        // Each Frequency row ends in exactly one of the two messages, so their sum equals the row
        // count: three rows with one keyless give 2 finishes plus 1 missing.
        final int rows = networks.length / 3;
        Host.waitFor(() -> count("finish: initialise ad network") + count("Keys missing") == rows);
    }

    @Test
    public void prepareAndOnCreateStartEachActiveNetworkFromParse() throws Exception {
        ads.prepare(game);
        assertEquals(0, count("initialising Parse"));

        start(0, "Chartboost", 10, "cbApp, cbSignature", "AdBuddiz", 30, "abKey", "HeyZap", 20, null);
        assertEquals(1, count("successfully subscribed to the channel SampleGame"));
        assertEquals(1, count("initialising chartboost with appId: cbApp"));
        assertEquals(1, count("initialising adbuddiz with key: abKey"));
        assertEquals(1, count("Keys missing for ad network: HeyZap"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), find("Device").get(0).getString("deviceId"));
        assertEquals(1, find("Install").size());
        assertTrue(game.getSharedPreferences("FenreRenPreferences", 0).getBoolean("isInstalled", false));

        // a second start finds the device and saves no second install
        ads.onCreate(game);
        // Two networks started in the first start and the same two again here make 4 finish
        // messages.
        Host.waitFor(() -> count("finish: initialise ad network") == 4);
        assertEquals(1, find("Device").size());
        assertEquals(1, find("Install").size());
    }

    @Test
    public void showAdFollowsTheOccurrenceAndSavesTheImpression() throws Exception {
        // With occurrence 2 the waterfall shows on the 1st and 3rd calls and skips the 2nd, as the
        // assertions below trace.
        start(2, "Chartboost", 10, "cbApp,cbSignature", "AdBuddiz", 30, "abKey");
        ads.cacheAd(ADBUDDIZ);
        ads.showAd(); // 1st call: only AdBuddiz is cached
        assertEquals(1, delegate.displayed.size());
        assertEquals(ADBUDDIZ, (int) delegate.displayed.get(0));
        assertEquals(1, find("Impressions").size());
        assertEquals("AdBuddiz", find("Impressions").get(0).getParseObject("adNetwork").getString("name"));

        ads.cacheAd(CHARTBOOST);
        ads.showAd(); // 2nd: none
        assertEquals(1, delegate.displayed.size());
        ads.showAd(); // 3rd: one of the two
        assertEquals(2, delegate.displayed.size());
        assertEquals(2, find("Impressions").size());

        // After occurrence becomes -1 on the row already loaded, further calls show nothing.
        gameRow.put("occurrence", -1);
        ads.showAd();
        ads.showAd();
        assertEquals(2, delegate.displayed.size());
    }

    @Test
    public void theWaterfallDrawsOnlyWeightedNetworksAndDropsThoseThatCannotShow() throws Exception {
        // LeadBolt weighs 10 and AdMob 0, so every weighted draw lands on LeadBolt.
        start(0, "LeadBoltInterstitial", 10, "tracker,zone4", "AdMob", 0, "ca-app-pub");
        ads.cacheAd(ADMOB);
        // Caching is reported to the delegate even for a network whose weight is zero.
        assertEquals(ADMOB, (int) delegate.loaded.get(0));

        // LeadBolt has nothing cached: it is cached and dropped, and the zero-weight AdMob is not drawn
        ads.showAd();
        assertTrue(delegate.displayed.isEmpty());
        // The first draw finds LeadBolt uncached, so it is cached and nothing is shown; the next
        // draw can show it.
        assertEquals(LEADBOLT, (int) delegate.loaded.get(1));
        ads.showAd();
        assertEquals(LEADBOLT, (int) delegate.displayed.get(0));
        // Twenty further draws never pick AdMob, because a zero weight is never drawn.
        for (int i = 0; i < 20; i++) {
            ads.showAd();
        }
        assertFalse(delegate.displayed.contains(ADMOB));
    }

    @Test
    public void showAdOfANetworkShowsItWithoutACachedAd() throws Exception {
        start(0, "Chartboost", 10, "cbApp,cbSignature", "AppLovin", 10, "alKey");
        ads.showAd(CHARTBOOST);
        ads.showAd(APPLOVIN);
        // Showing a named network needs no prior cacheAd: both ads show and each saves an
        // impression.
        assertEquals("[0, 2]", delegate.displayed.toString());
        assertEquals(2, find("Impressions").size());

        // showAnyAd goes through the waterfall, which shows only cached ads
        delegate.autoCache = false;
        delegate.loaded.clear();
        // Auto-cache was still on when the two ads above were shown, so the waterfall has a cached
        // ad to show here, making 3 displays.
        ads.showAnyAd();
        assertEquals(3, delegate.displayed.size());
    }

    @Test
    public void cacheAdCachesOneNetworkOrEveryOneAndAsksTheDelegate() throws Exception {
        // "HEYZAP" and "leadboltwall" still map to their codes despite case and spacing, while
        // "Mystery Ads" maps to none.
        start(0, "Chartboost", 10, "cbApp,cbSignature", "HEYZAP", 10, "hzKey", "leadboltwall", 10, "tracker,zone5",
                "AppLovin", 10, "alKey", "Mystery Ads", 10, "key");
        ads.cacheAd(CHARTBOOST);
        assertEquals("[0]", delegate.loaded.toString());
        ads.cacheAd(RANDOM);
        // RANDOM caches each mapped network, appending 0, 1, 2 and 5 after the earlier 0; the
        // unmapped network adds nothing.
        assertEquals("[0, 0, 1, 2, 5]", delegate.loaded.toString());

        // the delegate refuses Chartboost's interstitial; without auto-cache nothing is cached again
        delegate.display = false;
        // With the delegate refusing, nothing is displayed.
        ads.showAd(CHARTBOOST);
        assertTrue(delegate.displayed.isEmpty());
        delegate.display = true;
        delegate.autoCache = false;
        delegate.loaded.clear();
        ads.showAd(HEYZAP);
        assertEquals("[1]", delegate.displayed.toString());
        // With auto-cache off, showing HeyZap is not followed by a new load.
        assertTrue(delegate.loaded.isEmpty());
    }

    @Test
    public void theBannerIsPlacedAtTheTopOrBottomAndCanBeHidden() throws Exception {
        ads.showAdmobBannerAd(0, 0, true);
        // Before onCreate has set up AdMob, the banner call only logs.
        assertEquals(1, count("admob not initialised yet!"));

        start(0, "Admob banner", 0, "ca-banner");
        ads.showAdmobBannerAd(0, 0, true);
        // The banner is read from a private field by reflection.
        AdView banner = (AdView) field(ads, "s_admobBannerView");
        assertEquals(RelativeLayout.TRUE, rule(banner, RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A second argument of 1 moves the banner to the bottom and clears the top rule to 0;
        // false hides and disables it.
        ads.showAdmobBannerAd(1, 1, false);
        assertEquals(RelativeLayout.TRUE, rule(banner, RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(0, rule(banner, RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertFalse(banner.isEnabled());
        // Passing true again shows and enables it while it stays at the bottom.
        ads.showAdmobBannerAd(2, 1, true);
        assertEquals(RelativeLayout.TRUE, rule(banner, RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.isEnabled());
        ads.enableBanner(false);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // added once, over the window's decor view
        assertEquals(banner.getParent().getParent(), game.getWindow().getDecorView());

        // the activity is recreated: the banner shows in the new window
        Activity recreated = Host.device();
        // The recreated activity's onCreate adds one finish message to the earlier one, giving 2.
        ads.onCreate(recreated);
        Host.waitFor(() -> count("finish: initialise ad network") == 2);
        ads.showAdmobBannerAd(0, 0, true);
        banner = (AdView) field(ads, "s_admobBannerView");
        // After recreation the banner's grandparent is the new window's decor view rather than the
        // old one.
        assertEquals(banner.getParent().getParent(), recreated.getWindow().getDecorView());
    }

    @Test
    public void lifecycleCallsBeforeOnCreateOnlyLog() throws Exception {
        // Run 0 calls the lifecycle methods before any onCreate and logs five messages; run 1
        // calls them after start, and the cumulative count staying at 5 shows they no longer log.
        for (int run = 0; run < 2; run++) {
            if (run == 1) {
                start(0, "Chartboost", 10, "cbApp,cbSignature");
            }
            ads.onStart();
            ads.onStop();
            ads.onPause();
            ads.onResume();
            ads.onDestroy();
            assertEquals(5, count("activity is not yet initialised!"));
        }
    }

    /**
     * Values are key and value pairs; null values are left out so that column is absent, and each
     * row is saved so queries find it.
     */
    static ParseObject row(String className, Object... values) throws Exception {
        ParseObject row = new ParseObject(className);
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] != null) {
                row.put((String) values[i], values[i + 1]);
            }
        }
        row.save();
        return row;
    }

    static List<ParseObject> find(String className) throws Exception {
        return new ParseQuery<ParseObject>(className).find();
    }

    /**
     * Counts log entries under the tag that contain the text, cumulatively over the whole test.
     */
    static int count(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("adnetwork4")) {
            count += item.msg.contains(message) ? 1 : 0;
        }
        return count;
    }

    /**
     * getRule returns 0 for a verb that is not set, which the bottom placement checks against.
     */
    static int rule(View view, int verb) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRule(verb);
    }

    /** A field of the target, or a static one when the target is a class. */
    static Object field(Object target, String name) throws Exception {
        // A Class target reads a static field, passing null as the instance; any other target
        // reads its own field.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }
}
