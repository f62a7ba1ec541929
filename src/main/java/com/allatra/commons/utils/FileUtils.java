/*
 * Lists the files under an assets folder as full asset paths and turns files into URIs that can be
 * handed out.
 */
package com.allatra.commons.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.allatra.commons.LibCommonsCore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import rx.exceptions.Exceptions;

public class FileUtils {

    /**
     * AssetManager.list returns bare entry names, so each one gets the folder prefix to form an
     * openable asset path. An IOException is rethrown unchecked through Exceptions.propagate, and
     * the returned list is fixed-size.
     */
    public static List<String> getFilesList(String filePath) {
        String[] list = new String[0];
        try {
            list = LibCommonsCore.getGlobalContext().getAssets().list(filePath);
        } catch (IOException e) {
            Exceptions.propagate(e);
        }

        for (int i = 0; i < list.length; i++) {
            list[i] = filePath + "/" + list[i];
        }
        return Arrays.asList(list);
    }

    public static Uri getUriForFile(File file) {
        return getUriForFile(LibCommonsCore.getGlobalContext(), file);
    }

    public static Uri getUriForFile(Context context, File file) {
        // From API 23 the URI comes from a FileProvider whose authority must be the package name
        // plus ".provider"; older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
