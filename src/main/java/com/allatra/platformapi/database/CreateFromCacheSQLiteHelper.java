package com.allatra.platformapi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * An open helper whose database may start as a copy of a prepared file of the same name in the
 * cache directory; without one, an empty database is created on first open.
 */
public abstract class CreateFromCacheSQLiteHelper extends SQLiteOpenHelper {

    public CreateFromCacheSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public abstract String getDBPath();

    public abstract Context getContext();

    public abstract String getDBName();

    public void createDataBase() throws IOException {
        File database = new File(getDBPath());
        File prepared = new File(getContext().getCacheDir(), getDBName());
        if (database.exists() || !prepared.exists()) {
            return;
        }
        database.getParentFile().mkdirs();
        Files.copy(prepared.toPath(), database.toPath());
    }

    public void dropDataBase() {
        close();
        getContext().deleteDatabase(getDBName());
    }
}
