/*
 * Two static device helpers: a root check that runs the which command for su and reports root when
 * that command prints any line, and a fetch of every installed package with its requested
 * permissions from the package manager.
 */
package com.obvator.mobilesdk.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class Utility {
    public static boolean isRoot() {

        boolean root = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                root = true;
            }

        } catch (Throwable e) {
            // Any failure to start or read the command, such as which being absent, counts as not
            // rooted.
            root = false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return root;
    }


    public static List<PackageInfo> getAllPackage(Context activity){
        return activity.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
    }
}
