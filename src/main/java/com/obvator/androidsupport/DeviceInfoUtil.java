/*
 * Every method is static and keeps no state, reading Build fields, display metrics and system
 * services on each call. The telephony and storage lookups go through private helpers that share
 * the fallback handling.
 */
package com.obvator.androidsupport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.NetworkInterface;

/**
 * Device facts for the game's logs, read from Android. Each answers "" or 0 where Android gives
 * nothing or refuses without a permission.
 */
public class DeviceInfoUtil {

    // the app's own device id, kept by YCSDKUtilityConnector
    public static String getDid(Context context) {
        return YCSDKUtilityConnector.showmeyourmoney(context);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static String getOSName() {
        return "Android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String GetNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each step can be null (no service, no active network), and any of them turns into "".
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        String name = info == null ? null : info.getTypeName();
        return name == null ? "" : name;
    }

    public static String getMac() {
        try {
            // "wlan0" is looked up by name; a device without it, or one that hides the hardware
            // address, gives null and so "".
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two uppercase hex digits, read as unsigned, joined by colons:
                // bytes 0x02, 0x1A, 0xFF give "02:1A:FF". The first byte gets no separator because
                // the builder is still empty.
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getOP(Context context) {
        TelephonyManager tm = telephony(context);
        String op = tm == null ? null : tm.getNetworkOperatorName();
        return op == null ? "" : op;
    }

    public static String getIMEI(Context context) {
        try {
            // A null TelephonyManager or a refused permission throws here, and both end as "".
            String imei = telephony(context).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    private static GsmCellLocation cellLocation(Context context) {
        try {
            // The cast fails for a non-GSM location and the call can be refused without
            // permission; either way the result is null, which getLAC and getCID report as 0.
            return (GsmCellLocation) telephony(context).getCellLocation();
        } catch (Exception e) {
            return null;
        }
    }

    public static int getLAC(Context context) {
        GsmCellLocation location = cellLocation(context);
        return location == null ? 0 : location.getLac();
    }

    public static int getCID(Context context) {
        GsmCellLocation location = cellLocation(context);
        return location == null ? 0 : location.getCid();
    }

    private static long totalBytes(File path) {
        try {
            StatFs stat = new StatFs(path.getPath());
            // Block count times block size is the volume's total capacity, not its free space,
            // computed in long: 1,000,000 blocks of 4096 bytes give 4,096,000,000, beyond int
            // range.
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getSDCardSize() {
        return totalBytes(Environment.getExternalStorageDirectory());
    }

    public static long getSystemSize() {
        return totalBytes(Environment.getDataDirectory());
    }
}
