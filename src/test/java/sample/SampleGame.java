package sample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenreren.AdNetworkInterface;
import com.fenreren.WaterfallAds;
import com.greedygame.android.GreedyGame;
import com.meltedex.worker.Meltedex;
import com.parse.ParseObject;

import host.Host;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The sample game, run in Robolectric apart from the tests (see the README): it does the device's
 * and the game's part, calls each SDK as a game would and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleGame {

    @Test
    public void play() throws Exception {
        final StandInServer server = Host.server();
        final Activity game = Host.device();

        // the tournament SDK
        Meltedex.init(Host.APP_ID, Host.SECRET, game);
        // Init itself posts a /resume, so the explicit onResume below makes the second one.
        Host.waitFor(() -> server.received("/resume").size() == 1);
        Meltedex.onResume(Host.SECRET);
        Meltedex.postScore(Host.SECRET, "1234");
        Host.waitFor(() -> server.received("/resume").size() == 2 && server.received("/save_score").size() == 1);
        Meltedex.showTournamentScreen();
        Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent popup = shadowOf(game).getNextStartedActivity();

        // the theme downloader, as Unity calls it
        final GreedyGame themes = new GreedyGame(game);
        // Callbacks come back as log lines under the Unity tag, which the waits below match by
        // substring.
        themes.gg_init("GameManager", "g1", new String[] { "hero.png", "coin.png" });
        Host.waitFor(() -> Host.logged("Unity", "GG_onInit"));
        themes.download();
        Host.waitFor(() -> Host.logged("Unity", "GG_postDownload"));

        // the ad waterfall: the rows the Parse service holds, the manifest's parseKeys, the host's delegate
        ParseObject gameRow = row("Game", "bundleName", game.getPackageName(), "version", "1.0", "occurrence", 0);
        // Links the saved Game row to a saved AdNetwork row, so the waterfall has one active
        // network, AdBuddiz, with its frequency and key.
        row("Frequency", "game", gameRow, "adNetwork", row("AdNetwork", "name", "AdBuddiz"), "isActive", true,
                "frequency", 30, "adKeys", "sample-adbuddiz-key");
        Bundle metaData = new Bundle();
        metaData.putString("parseKeys", "sampleParseApp,sampleParseClient");
        // The Parse keys come from the application's manifest metadata, so they are written into
        // the shadow package info before prepare runs.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
        final List<String> shown = new CopyOnWriteArrayList<String>();
        WaterfallAds ads = WaterfallAds.instance();
        ads.prepare(game);
        // The delegate lives in a private field, so it is set by reflection, and this happens
        // before onCreate starts the networks.
        Field delegate = WaterfallAds.class.getDeclaredField("s_fenreRenDelegate");
        delegate.setAccessible(true);
        delegate.set(ads, new AdNetworkInterface() {
            public void adLoadedDL(int adNetwork) {
            }

            public void adDisplayedDL(int adNetwork) {
                // The callback gives the network as an ordinal of WaterfallAds.AdNetwork, which is
                // turned back into its name for printing.
                shown.add(WaterfallAds.AdNetwork.values()[adNetwork].name());
            }

            public boolean shouldDisplayInterStitialAdDL() {
                return true;
            }

            public boolean isAutoCacheDL() {
                return true;
            }
        });
        ads.onCreate(game);
        Host.waitFor(() -> Host.logged("adnetwork4", "finish: initialise ad network AdBuddiz"));
        ads.showAd(); // nothing is cached yet: the waterfall caches the network for the next call
        ads.showAd();

        for (StandInServer.Request request : server.requests) {
            System.out.println("server received " + request.method + " " + request.path);
        }
        System.out.println("opened " + popup.getComponent().getShortClassName() + " with "
                + popup.getStringExtra("WebViewUrl"));
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received " + message.msg);
        }
        System.out.println("active theme " + themes.activeTheme());
        System.out.println("ad shown " + shown);
        server.stop();
    }

    /**
     * Builds and saves a ParseObject from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    static ParseObject row(String className, Object... values) throws Exception {
        ParseObject row = new ParseObject(className);
        for (int i = 0; i < values.length; i += 2) {
            row.put((String) values[i], values[i + 1]);
        }
        row.save();
        return row;
    }
}
