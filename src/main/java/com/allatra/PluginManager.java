/*
 * Makes sure a bundled plugin app is present at a minimum version code, and installs it from this
 * app's assets otherwise. checkPlugins asks isPackageInstalled, which treats a missing package and
 * an older version code alike. If either holds, installBeekeeperPlugin copies the asset into the
 * files directory with retrieveAppFromAssets, and only after a successful copy does it pass that
 * file to the system installer through an intent. The installer activity does the actual install,
 * so these methods return before the package is installed.
 */
package com.allatra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.allatra.commons.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PluginManager {

    /**
     * Minimum accepted version code: an installed package with version code 7 counts as not
     * installed, and 8 or higher counts as installed.
     */
    private static final int BEEKEEPER_LATEST_VERSION = 8;

    private static final String BEEKEEPER_APK = "beekeeper.apk";
    private static final String BEEKEEPER_PACKAGE = "com.allatra.beekeeper";

    public static void checkPlugins(Context context) {
        if (!isPackageInstalled(context,BEEKEEPER_PACKAGE)) {
            installBeekeeperPlugin(context);
        }
    }

    public static void installBeekeeperPlugin(Context context) {
        // Every attempt writes to the same file name, so each copy overwrites the previous one.
        String filePath = new File(context.getFilesDir(), "temp.apk").getAbsolutePath();
        Log.d("PluginManager", "will install plugin from: " + filePath);
        if (!retrieveAppFromAssets(context, BEEKEEPER_APK, filePath)) {
            Log.e("PluginManager", "could not copy plugin to: " + filePath);
            return;
        }
        installPackage(context, filePath);
    }

    private static void installPackage(Context context, String filePath) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Starting an activity from a non-Activity context, such as the application, requires a
        // new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        context.startActivity(i);
    }

    private static void uninstallPackage(Context context, String packageName) {
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        context.startActivity(uninstallIntent);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        int verCode = -1;
        final PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Log.d("PluginManager", "beekeeper version code: " + packageInfo.versionCode + " version name: " + packageInfo.versionName);
            verCode = packageInfo.versionCode;
        }
        catch (Exception e) {
            // Any lookup failure, including an unknown package name, is reported as not installed.
            return false;
        }
        return verCode >= BEEKEEPER_LATEST_VERSION;
    }

    private static boolean retrieveAppFromAssets(Context context, String fileName, String filePath) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open(fileName);
            File targetFile = new File(filePath);
            targetFile.createNewFile();
            fos = new FileOutputStream(targetFile);
            byte[] bytes = new byte[1024];
            int length;
            // Copies in chunks of up to 1024 bytes until read returns no more bytes.
            while ((length = is.read(bytes)) > 0) {
                fos.write(bytes, 0, length);
            }
            fos.close();
            is.close();
            // Makes the copy readable by everyone, because the installer runs outside this app and
            // must open a file in its private directory.
            targetFile.setReadable(true, false);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again here releases the streams when the copy fails partway, and the close
            // calls cannot throw.
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(is);
        }
        return false;
    }
}
