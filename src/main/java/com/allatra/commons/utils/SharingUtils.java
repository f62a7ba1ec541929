/*
 * Opens a file in another app. It asks the package manager whether an activity accepts an action
 * and MIME type, then builds an intent that carries the file's URI with read permission. It hands
 * that intent to the foreground observer, whose listener starts it with the activity it receives.
 */
package com.allatra.commons.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.allatra.commons.LibCommonsCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharingUtils {

    /**
     * Actions are tried in order, so viewing wins over sending when both resolve.
     */
    private static final List<String> ACTIONS = new ArrayList<>();

    static {
        ACTIONS.add(Intent.ACTION_VIEW);
        ACTIONS.add(Intent.ACTION_SEND);
    }

    public static String normalizeMimeType(String mimeType) {
        // Switching on a null string throws NullPointerException. Any key not listed, such as
        // "doc", becomes text/html.
        switch (mimeType) {
            case "pdf":
                return "application/pdf";
            case "zip":
                return "application/zip";
            case "excel":
                return "application/vnd.ms-excel";
            default:
                return "text/html";
        }
    }

    public static boolean canShare(String action, String mimeType) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setType(mimeType);
        @SuppressLint ("WrongConstant")
        List<ResolveInfo> resInfo = LibCommonsCore.getGlobalContext().getPackageManager()
                .queryIntentActivities(intent, 0);
        // True when at least one activity resolves the action and type.
        return !resInfo.isEmpty();
    }

    public static void shareFile(String action, File file, String mimeType) {
        Intent intent = new Intent(action);
        intent.setDataAndType(FileUtils.getUriForFile(file), mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(file));
        // Grants the receiving app temporary read access to the file URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        LibCommonsCore.getLifecycleMonitor().getForegroundObserver().addListener(activity -> activity.startActivity(intent));
    }

    public static void shareFile(File file, String mimeType) {
        // If no action resolves, nothing is shared and no error is raised.
        for (String action : ACTIONS) {
            if (canShare(action, mimeType)) {
                shareFile(action, file, mimeType);
                break;
            }
        }
    }
}
