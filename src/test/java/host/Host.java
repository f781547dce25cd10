package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Does what the device, Android and the game would do for the SDKs under test. */
public class Host {
    public static final String APP_ID = "app-42";
    /**
     * Its 32 UTF-8 bytes are the AES key in data, which makes it AES-256; the same string is the
     * key that Meltedex calls check.
     */
    public static final String SECRET = "0123456789abcdef0123456789abcdef";
    public static final String IMEI = "356938035643809";
    /**
     * Written into Settings.Secure by device(); the tests expect the SDK to send it as user_id and
     * in the Authorization header.
     */
    public static final String ANDROID_ID = "9774d56d682e549c";

    public static class GameActivity extends Activity {
    }

    /** Grants the permissions, sets the ids and a connected network, and starts the game's activity. */
    public static Activity device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_COARSE_LOCATION");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        online(true);
        ComponentName game = new ComponentName(app, GameActivity.class);
        // Registering GameActivity with a MAIN/LAUNCHER filter makes it the package's launch
        // activity for any code that looks that up.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Also published as UnityPlayer.currentActivity for code that reaches the activity through
        // Unity's static field.
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    public static void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is filled in by reflection so that a caller of getTypeName sees WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ReflectionHelpers.setField(wifi, "mSubtypeName", "");
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    /** Starts the stand-in server and points the SDKs' URL settings at it. */
    public static StandInServer server() throws Exception {
        StandInServer server = new StandInServer();
        // Both static fields are overwritten by reflection, and this has to happen before the SDK
        // builds any URL from them.
        setStatic(Class.forName("com.meltedex.worker.Config"), "BASE_URL", server.url);
        setStatic(Class.forName("com.greedygame.android.GreedyAPI"), "API_BASE", server.url);
        return server;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper runs posted callbacks, so SDK replies handed back to the main
            // thread are delivered between polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Polls every 50 ms; the deadline is checked only after a failed poll, so a condition
            // that turns true at the last moment still passes.
            Thread.sleep(50);
        }
    }

    /** The request's data, decrypted with the app's secret and the IV. */
    public static JSONObject data(StandInServer.Request request, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET.getBytes("utf-8"), "AES"),
                new IvParameterSpec(iv.getBytes("utf-8"), 0, 16));
        String data = new JSONObject(request.body).getString("data");
        // The posted body is JSON whose "data" field holds the Base64 ciphertext; the plaintext is
        // itself a JSON object.
        return new JSONObject(new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), "utf-8"));
    }

    public static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }
}
