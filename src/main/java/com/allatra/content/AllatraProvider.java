package com.allatra.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class AllatraProvider extends ContentProvider {

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        ParcelFileDescriptor pfd;

        int m = 0;
        if (mode.contains("w")) {
            m |= ParcelFileDescriptor.MODE_WRITE_ONLY;
        }

        if (mode.contains("r")) {
            m |= ParcelFileDescriptor.MODE_READ_ONLY;
        }

        if (mode.contains("+")) {
            m |= ParcelFileDescriptor.MODE_APPEND;
        }

        try {
            pfd = ParcelFileDescriptor.open(new File(uri.getPath()), m);

        } catch (Throwable th) {
            Log.e("Allatra", th.toString());
            pfd = null;
        }

        return pfd;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
