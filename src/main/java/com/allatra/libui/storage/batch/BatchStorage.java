package com.allatra.libui.storage.batch;

import android.content.Context;

import rx.functions.Action1;

import timber.log.Timber;

/**
 * Loads vector images by file name. The vector file format is not in the sources, so no file can be
 * read and onLoaded is not called.
 */
public class BatchStorage {

    public BatchStorage(Context context) {
    }

    public void load(String fileName, Action1<Batch> onLoaded) {
        Timber.w("Vector image %s can't be read: its format is unknown!", fileName);
    }
}
