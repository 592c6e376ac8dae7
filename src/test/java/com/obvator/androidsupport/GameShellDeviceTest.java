/*
 * Robolectric tests that start SupportActivity and check the device facts it reports to the game
 * and the device controls it exposes. Each test first arranges the platform through shadows
 * (connectivity, telephony, storage stats, package manager, window) and then reads the answer back
 * through the activity. Broadcasts and posted work only take effect once the main looper is idled,
 * so those steps idle it before asserting. Messages that reach the game are read back through
 * gameMessages.
 */
package com.obvator.androidsupport;

import static com.obvator.androidsupport.GameShellTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.shgame.sg220.TestSupport.gameMessages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.obvator.mobilesdk.sdk.Utility;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Device facts and device controls that the game asks SupportActivity for. */
@RunWith(RobolectricTestRunner.class)
public class GameShellDeviceTest {

    /**
     * A null type clears the active network, which exercises the no-connection path. Any other
     * value installs a connected network of that ConnectivityManager type.
     */
    private static void setNetwork(SupportActivity shell, Integer type) {
        ConnectivityManager cm = (ConnectivityManager) shell.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void deviceInfoAnswersEveryKey() {
        SupportActivity shell = start();
        DisplayMetrics dm = shell.getResources().getDisplayMetrics();
        TelephonyManager tm = (TelephonyManager) shell.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Viettel");
        // registerStats takes the path, then total, free and available block counts. The expected
        // sizes are total blocks times 4096, so the data directory gives 100 * 4096 = 409600 and
        // external storage gives 200 * 4096 = 819200.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 10, 10);
        shadowOf(shell.getPackageManager()).setSystemFeature("android.hardware.nfc", true);

        assertEquals("vn.shgame.sg220", shell.getDeviceInfo("name"));
        assertEquals(Build.MODEL, shell.getDeviceInfo("model"));
        assertEquals(dm.widthPixels + "*" + dm.heightPixels, shell.getDeviceInfo("screen"));
        assertEquals("Android_" + Build.VERSION.RELEASE, shell.getDeviceInfo("os"));
        // The alternation's empty first branch lets an empty answer pass. Otherwise the answer
        // must be six colon-separated pairs of uppercase hex digits.
        assertTrue(shell.getDeviceInfo("mac").matches("|([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals("Viettel", shell.getDeviceInfo("op"));
        String did = shell.getDeviceInfo("did");
        // The id must be 32 lowercase hex characters, and the same value is returned for "did",
        // for "tdid" and by getDid.
        assertTrue(did.matches("[0-9a-f]{32}"));
        assertEquals(did, shell.getDeviceInfo("tdid"));
        assertEquals(did, shell.getDid(shell));
        assertEquals("", shell.getDeviceInfo("imei"));
        assertEquals("0_0", shell.getDeviceInfo("loc"));
        assertEquals(String.valueOf(200L * 4096), shell.getDeviceInfo("SDSize"));
        assertEquals(String.valueOf(100L * 4096), shell.getDeviceInfo("SySize"));
        // A key can carry an argument after a semicolon. Here the feature name follows
        // "hasSystemFeature;", and the answer is the text "true" or "false", not a boolean.
        assertEquals("true", shell.getDeviceInfo("hasSystemFeature;android.hardware.nfc"));
        assertEquals("false", shell.getDeviceInfo("hasSystemFeature;android.hardware.none"));
        // Unknown keys and a null key both yield an empty string rather than failing.
        assertEquals("", shell.getDeviceInfo("unknown"));
        assertEquals("", shell.getDeviceInfo(null));
        setNetwork(shell, null);
        assertEquals("", shell.getDeviceInfo("net"));
    }

    @Test
    public void shellFactsComeFromManifestAndNetwork() {
        SupportActivity shell = start();
        assertEquals("Android OS " + Build.VERSION.RELEASE, shell.getOS());
        assertEquals(Build.MODEL, shell.getDeviceType());
        assertEquals("vn.shgame.sg220", shell.getAppPackageName());
        assertEquals("soha", shell.getChannelClassName());
        assertEquals(1, shell.getCpsChannel());
        assertEquals("soha", shell.getLoginChannel());
        setNetwork(shell, ConnectivityManager.TYPE_WIFI);
        assertEquals("Wifi", shell.getNetworkType());
        setNetwork(shell, ConnectivityManager.TYPE_MOBILE);
        assertEquals("3G", shell.getNetworkType());
        setNetwork(shell, ConnectivityManager.TYPE_ETHERNET);
        assertEquals("", shell.getNetworkType());
        setNetwork(shell, null);
        assertEquals("", shell.getNetworkType());
    }

    @Test
    public void batteryLevelAndPowerMessages() {
        SupportActivity shell = start();
        // The reported battery level is a percentage of the scale: 45 of 50 gives 45 * 100 / 50 =
        // 90.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50);
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        // The broadcast receiver runs on the main looper, so nothing is recorded until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, shell.GetBattery());

        // Only the broadcast sent while power-state reporting is switched on yields a GetPower
        // message with the raw level and scale. The broadcasts before and after send nothing, so
        // exactly one message is counted.
        shell.onPowerStateChange(true);
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        shell.onPowerStateChange(false);
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gameMessages().stream().filter("IPlugin.OnMessage: GetPower,45,50"::equals).count());
    }

    @Test
    public void brightnessFollowsSettingsAndWindow() {
        SupportActivity shell = start();
        assertFalse(shell.isAutoBrightness());
        shell.startAutoBrightness();
        assertTrue(shell.isAutoBrightness());
        shell.stopAutoBrightness();
        assertFalse(shell.isAutoBrightness());

        // Before any value is set, the reading is -255.
        assertEquals(-255, shell.getScreenBrightness());
        // Every value from 0 to 255 must read back unchanged. The looper is idled each time so the
        // window update is applied before the read.
        for (int brightness = 0; brightness <= 255; brightness++) {
            shell.setScreenBrightness(brightness);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(brightness, shell.getScreenBrightness());
        }
        // A window brightness of 0.5 maps to 0.5 * 255 = 127.5, which is read back as 127.
        shell.getWindow().getAttributes().screenBrightness = 0.5f;
        assertEquals(127, shell.getScreenBrightness());
        assertTrue(gameMessages().contains("GameWorld.PLog: set original brightness :255"));
    }

    @Test
    public void clipboardRoundTrip() {
        SupportActivity shell = start();
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", shell.getClipboard2Text());
        shell.copyText2Clipboard("invite-code-42");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("invite-code-42", shell.getClipboard2Text());
    }

    @Test
    public void deviceChecksAndDeviceId() throws Exception {
        SupportActivity shell = start();
        // isRoot reports Utility.isRoot as 1 or 0.
        assertEquals(Utility.isRoot() ? 1 : 0, shell.isRoot());
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.chat";
        shadowOf(shell.getPackageManager()).installPackage(chat);
        assertEquals(1, shell.isInstalledPackage("com.chat"));
        assertEquals(0, shell.isInstalledPackage("com.none"));
        // A null package name answers 0 rather than failing.
        assertEquals(0, shell.isInstalledPackage(null));

        String did = shell.showmeyourmoney();
        // Repeated calls must give the same value.
        assertEquals(did, shell.showmeyourmoney());
        // whoisyourdaddy is the MD5 of that value followed by a fixed suffix. Its first four
        // digest bytes are written in reverse order as uppercase hex. Formatter treats a negative
        // Byte as unsigned, so each byte gives exactly two digits; a first byte of 0x9C ends the
        // string with "9C".
        byte[] md5 = MessageDigest.getInstance("MD5").digest((did + "3878c726").getBytes());
        assertEquals(String.format("%02X%02X%02X%02X", md5[3], md5[2], md5[1], md5[0]), shell.whoisyourdaddy());
    }
}
