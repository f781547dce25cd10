/*
 * Drives GreedyGame as Unity would, against the server from Host.server(), and checks results
 * through messages logged under the "Unity" tag, files under the app's external "units" folder,
 * the DatabaseHandler theme cache and notification id 1. gg_init reports through GG_onInit: 1 when
 * a new theme is offered, 0 when it matches the cached theme, -1 when the server answers with a
 * false result. download fetches each named unit into units/<theme> and reports through
 * GG_postDownload the theme that is then active, which stays the previous one when the download
 * fails.
 */
package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import host.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Unity fetches a theme and downloads its units. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /**
     * Unit names handed to gg_init; download must place each of them in the theme's folder.
     */
    static final String[] UNITS = { "hero.png", "coin.png", "sky.png" };

    @Test
    public void initOffersANewThemeAndFetchesItsCover() throws Exception {
        StandInServer server = Host.server();
        Activity game = Host.device();
        GreedyGame greedy = new GreedyGame(game);
        greedy.gg_init("GameManager", "g1", UNITS);
        Host.waitFor(() -> Host.logged("Unity", "GameManager.GG_onInit(1)"));
        // The server's default answer offers theme 7 with a forced update, and its cover is
        // fetched during init.
        assertEquals(7, greedy.newTheme());
        assertEquals(1, greedy.isForceUpdate());
        assertTrue(new File(game.getExternalFilesDir("units/7"), "cover").exists());
        // The device header carries the ANDROID_ID that GreedySettings.setDevice reads.
        assertEquals(Host.ANDROID_ID, server.received("/init/g1").get(0).header("DEVICE_UNIQUE_ID"));

        // A false result yields -1 both in the callback and in newTheme.
        server.reply("/init/", 200, "{\"result\":false}");
        greedy.gg_init("GameManager", "g1", UNITS);
        Host.waitFor(() -> Host.logged("Unity", "GameManager.GG_onInit(-1)"));
        assertEquals(-1, greedy.newTheme());
    }

    @Test
    public void initOfTheCachedThemeSaysSame() throws Exception {
        Host.server();
        Activity game = Host.device();
        // The cache already holds theme 7, the one offered, so init answers 0.
        new DatabaseHandler(game).setCurrentTheme(7);
        new GreedyGame(game).gg_init("GameManager", "g1", UNITS);
        Host.waitFor(() -> Host.logged("Unity", "GameManager.GG_onInit(0)"));
    }

    @Test
    public void downloadFetchesEveryUnitAndMakesTheThemeActive() throws Exception {
        StandInServer server = Host.server();
        Activity game = Host.device();
        GreedyGame greedy = new GreedyGame(game);
        greedy.gg_init("GameManager", "g1", UNITS);
        Host.waitFor(() -> Host.logged("Unity", "GG_onInit(1)"));
        // the host declares its label as literal text, so there is no label resource
        game.getApplicationInfo().labelRes = 0;
        game.getApplicationInfo().nonLocalizedLabel = "Literal Game";
        greedy.download();
        Host.waitFor(() -> Host.logged("Unity", "GameManager.GG_postDownload(7)"));

        File folder = game.getExternalFilesDir("units/7");
        assertTrue(new File(folder, "hero.png").exists());
        assertTrue(new File(folder, "coin.png").exists());
        assertTrue(new File(folder, "sky.png").exists());
        // One request for coin.png shows each unit is fetched once.
        assertEquals(1, server.received("/delivery/image/g1/7/coin.png/r1").size());
        assertEquals(100f, greedy.getProgress(), 0f);
        assertEquals(7, greedy.activeTheme());
        // The download notification's title comes from the literal label set above.
        assertEquals("Download complete", notification(game));
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Literal Game", shadowOf(shadowOf(manager).getNotification(1)).getContentTitle());
    }

    @Test
    public void aDownloadThatLosesTheServerKeepsTheActiveTheme() throws Exception {
        StandInServer server = Host.server();
        Activity game = Host.device();
        // Theme 5 is active before the download of theme 7 starts.
        new DatabaseHandler(game).setCurrentTheme(5);
        GreedyGame greedy = new GreedyGame(game);
        greedy.gg_init("GameManager", "g1", UNITS);
        Host.waitFor(() -> Host.logged("Unity", "GG_onInit(1)"));
        // a unit the server refuses fails the download
        server.reply("/delivery/image/g1/7/sky.png/r1", 404, "");
        greedy.download();
        Host.waitFor(() -> Host.logged("Unity", "GameManager.GG_postDownload(5)"));
        assertEquals("Network error occur while downloading. Touch to resume.", notification(game));
        assertEquals(5, greedy.activeTheme());

        // With the server stopped the retry fails too, giving a second GG_postDownload(5).
        server.stop();
        greedy.download();
        Host.waitFor(() -> ShadowLog.getLogsForTag("Unity").stream().filter(m -> m.msg.contains("GG_postDownload(5)")).count() == 2);
        assertEquals("Network error occur while downloading. Touch to resume.", notification(game));

        greedy.download();
        // Cancelling removes the notification and sends no third GG_postDownload.
        greedy.cancelDownload();
        Host.waitFor(() -> shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 0);
        assertEquals(2, ShadowLog.getLogsForTag("Unity").stream().filter(m -> m.msg.contains("GG_postDownload")).count());
    }

    @Test
    public void theCacheKeepsTheTwoNewestThemes() throws Exception {
        Activity game = Host.device();
        DatabaseHandler cache = new DatabaseHandler(game);
        SQLiteDatabase db = cache.getWritableDatabase();
        File root = game.getExternalFilesDir("units");
        // Themes 1 to 4 get timestamps 1001 to 1004 and one unit file each.
        for (int theme = 1; theme <= 4; theme++) {
            ContentValues row = new ContentValues();
            row.put("id", theme);
            row.put("timestamp", 1000 + theme);
            db.insert("theme", null, row);
            assertTrue(new File(root, theme + "/unit.png").getParentFile().mkdirs());
            assertTrue(new File(root, theme + "/unit.png").createNewFile());
        }
        // cleanData keeps the two newest themes, 3 and 4, deleting the rows and folders of 1 and
        // 2; the current theme is then 4, the newest left.
        cache.cleanData(root.getAbsolutePath());
        assertFalse(new File(root, "1").exists());
        assertFalse(new File(root, "2").exists());
        assertTrue(new File(root, "3/unit.png").exists());
        assertTrue(new File(root, "4").exists());
        assertEquals(2, db.rawQuery("SELECT id FROM theme", null).getCount());
        assertEquals(4, cache.getCurrentTheme());
    }

    /**
     * Text of notification id 1, the one the download uses.
     */
    private static String notification(Activity game) {
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        return String.valueOf(shadowOf(shadowOf(manager).getNotification(1)).getContentText());
    }
}
