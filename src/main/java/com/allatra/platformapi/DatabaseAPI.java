/*
 * Keeps one shared SQLite cache database and runs JSON-described writes and reads against it. The
 * constructor prepares the database through the helper and opens it writable, and every method
 * then takes the writable database from that same helper. updateOrInsert wraps one or several
 * named write batches in a single transaction: each batch goes through updateOrInsertSingleItem,
 * which calls updateOrInsertItem to build one parameterised "replace into" statement per item.
 * selectSQL runs one or several named queries through selectSingleSQL, which turns cursor rows
 * into JSON arrays. Both report their outcome by posting a JSON message to a Handler through
 * resultCallback.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.allatra.platformapi.database.CreateFromCacheSQLiteHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseAPI {

    public static final String TAG = "Allatra : DatabaseAPI";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "allatraCache.db";

    private Context mContext;
    private DatabaseHelper mOpenHelper;
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static DatabaseAPI instance = null;

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static DatabaseAPI getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseAPI(context);
        }

        return instance;
    }

    /**
     * A failed createDataBase is only logged, and construction continues; getWritableDatabase then
     * creates or opens the file.
     */
    private DatabaseAPI(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);

        try {
            mOpenHelper.createDataBase();
        } catch (IOException e) {
            Log.e(TAG, "Database doesn't created!", e);
        }


        mOpenHelper.getWritableDatabase();
    }

    /**
     * Runs the statements in array order and stops at the first one that throws; earlier
     * statements stay applied unless the caller's transaction is rolled back.
     */
    public void execMultipleSQL(JSONArray sqls) throws JSONException {
        SQLiteDatabase database = mOpenHelper.getWritableDatabase();

        for (int i = 0; i < sqls.length(); i++) {
            database.execSQL(sqls.getString(i));
        }
    }

    public void execSQL(String sql) {
        SQLiteDatabase database = mOpenHelper.getWritableDatabase();

        database.execSQL(sql);
    }

    /**
     * Posts a Message whose obj is {"callback", "errorCode", optional "result"}. Nothing is sent
     * when the callback name is empty or the handler is null, and failures are only logged.
     */
    private void resultCallback(int what, int errorCode, String callback, JSONObject params, Handler handler) {
        try {
            if (callback.length() > 0 && handler != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("callback", callback);
                jsonObject.put("errorCode", errorCode);
                if (params != null) {
                    jsonObject.put("result", params);
                }
                handler.sendMessage(handler.obtainMessage(what, jsonObject));
            }
        } catch (Exception e) {
            Log.e(TAG, "resultCallback " + e.getMessage());
        }
    }

    /**
     * The request is either a "queries" object of named batches or a single batch itself. Example:
     * two batches where the second lacks "table": the second returns true, the loop breaks, the
     * transaction is never marked successful, so the first batch's rows roll back and the handler
     * gets errorCode 1.
     */
    public void updateOrInsert(JSONObject requestParameters, Handler handler) {
        SQLiteDatabase database = mOpenHelper.getWritableDatabase();
        database.beginTransaction();
        boolean error = false;
        String callback = "";
        try {
            // optString yields "" when the key is absent, and resultCallback then posts nothing.
            callback = requestParameters.optString("resultCallback");
            if (requestParameters.has("queries")) {
                JSONObject queries = requestParameters.optJSONObject("queries");
                // "queries" exists but is not an object, for example an array.
                if (queries == null) {
                    error = true;
                } else {
                    for (Iterator<String> it = queries.keys(); it.hasNext(); ) {
                        String name = it.next();
                        JSONObject parameters = queries.getJSONObject(name);
                        error = updateOrInsertSingleItem(parameters, database);
                        if (error) break;
                    }
                }
            } else {
                error = updateOrInsertSingleItem(requestParameters, database);
            }

            // endTransaction in the finally block commits only if this flag was set; otherwise
            // every write in this call is rolled back.
            if (!error) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            error = true;
        } finally {
            database.endTransaction();
        }

        if (error) {
            Log.e(TAG, "updateOrInsert error");
        }

        // Writes carry no result payload, only the error code.
        resultCallback(JavaBridge.DATABASE_UPDATE_OR_INSERT_CALLBACK, error ? 1 : 0, callback, null, handler);
    }

    /**
     * Returns true on failure and false on success. "table", "dbFields" and "data" are required;
     * "insertMap" decides whether "data" is an object keyed by name or a plain array of items.
     */
    public boolean updateOrInsertSingleItem(JSONObject requestParameters, SQLiteDatabase database) {
        Exception error = null;
        try {
            if (!requestParameters.has("table") || !requestParameters.has("dbFields") || !requestParameters.has("data")) {
                return true;
            }

            boolean insertMap = requestParameters.optBoolean("insertMap", false);
            String table = requestParameters.getString("table");
            JSONObject fields = requestParameters.getJSONObject("dbFields");
            JSONArray data = null;
            JSONObject dataMap = null;
            if (insertMap) {
                dataMap = requestParameters.getJSONObject("data");
            } else {
                data = requestParameters.getJSONArray("data");
            }
            // Extra statements run before any item is written, inside the caller's transaction, so
            // a later item failure rolls them back too.
            if (requestParameters.has("executeSQLs")) {
                JSONArray sqls = requestParameters.getJSONArray("executeSQLs");
                execMultipleSQL(sqls);
            }

            if (insertMap) {
                // The map key is passed down so a "#key" field mapping can store it as a column
                // value.
                for (Iterator<String> it = dataMap.keys(); it.hasNext(); ) {
                    String keyName = it.next();
                    JSONObject itemParam = dataMap.getJSONObject(keyName);
                    updateOrInsertItem(fields, itemParam, table, database, insertMap, keyName);
                }
            } else {

                for (int i = 0; i < data.length(); i++) {
                    JSONObject itemParam = data.getJSONObject(i);
                    updateOrInsertItem(fields, itemParam, table, database, insertMap, null);
                }
            }
        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            Log.e(TAG, "updateOrInsertSingleItem error\n" + error.getMessage());
        }

        return error != null;
    }

    /**
     * Each dbFields entry maps a column to a source: a value starting "json." reads the item
     * property named by the value with every "json." removed, "json" stores the whole item as
     * text, "#key" stores the map key when insertMap is set, and anything else is stored
     * literally. Example: fields {"id":"json.id","body":"json"} and item {"id":7} give "replace
     * into t( id,body ) values ( ?,? )" with arguments [7, "{\"id\":7}"].
     */
    private void updateOrInsertItem(JSONObject fields, JSONObject item, String table, SQLiteDatabase database, boolean insertMap, String keyName) throws JSONException {
        List valuesList = new ArrayList();

        String keysString = "";
        String valuesString = "";
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String key = it.next();
            String value = fields.getString(key);
            keysString += keysString.length() == 0 ? "" : ",";
            keysString += key;
            valuesString += valuesString.length() == 0 ? "?" : ",?";
            if (value.startsWith("json.")) {
                String propertyName = value.replace("json.", "");
                // item.get throws JSONException when the property is missing, which aborts the
                // whole batch.
                valuesList.add(item.get(propertyName));
            } else if (value.equals("json")) {
                String jsonString = item.toString();
                valuesList.add(jsonString);
            } else if (insertMap && value.equals("#key")) {
                valuesList.add(keyName);
            } else {
                valuesList.add(value);
            }
        }

        // Only values are bound as ? parameters; the table and column names go into the SQL text
        // exactly as given.
        String sql = ("replace into " + table + "( " + keysString + " ) values ( " + valuesString + " )");
        database.execSQL(sql, valuesList.toArray(new Object[valuesList.size()]));
    }

    /**
     * Accepts a "queries" object of named queries, a single "sql", or neither, which posts
     * errorCode 1 at once. With "queries", each entry carries its own errorCode:
     * {"a":{"sql":"bad"}} yields results {"a":{"errorCode":1}} while the outer errorCode stays 0.
     */
    public void selectSQL(JSONObject params, Handler handler) {
        JSONObject results = null;
        String callback = "";
        Exception error = null;
        try {
            callback = params.optString("resultCallback");
            if (params.has("queries")) {
                JSONObject queries = params.optJSONObject("queries");
                if (queries == null) {
                    error = new Exception("Queries are null.");
                } else {
                    results = new JSONObject();
                    for (Iterator<String> it = queries.keys(); it.hasNext(); ) {
                        String name = it.next();
                        JSONObject queryParams = queries.getJSONObject(name);
                        JSONObject result = selectSingleSQL(queryParams);

                        JSONObject queryResult = new JSONObject();
                        queryResult.put("errorCode", result == null ? 1 : 0);
                        if (result != null) {
                            queryResult.put("result", result);
                        }
                        results.put(name, queryResult);
                    }
                }
            } else if (params.has("sql")) {
                results = selectSingleSQL(params);
                if (results == null) {
                    error = new Exception("Result is null.");
                }
            } else {
                // Returning here skips the logging and the final callback below, so exactly one
                // message is posted.
                resultCallback(JavaBridge.DATABASE_SELECT_SQL_CALLBACK, 1, callback, null, handler);
                return;
            }
        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            Log.e(TAG, "selectSQL error\n" + error.getMessage());
        }

        resultCallback(JavaBridge.DATABASE_SELECT_SQL_CALLBACK, error != null ? 1 : 0, callback, results, handler);
    }

    /**
     * Each row becomes a JSONArray of column values read with getString. With mapKeyField, that
     * column becomes the row's key and is left out of the array. Example: columns id,name with
     * rows (1,"x") and (2,"y") and mapKeyField "id" give {"values":{"1":["x"],"2":["y"]}}; without
     * it they give {"values":[["1","x"],["2","y"]]}. Returns null on any error.
     */
    public JSONObject selectSingleSQL(JSONObject queryParams) {
        JSONObject result = null;
        Exception error = null;
        Cursor cursor = null;
        try {
            // The null fallback means an absent key selects array mode.
            String mapKeyField = queryParams.optString("mapKeyField", null);
            String sql = queryParams.getString("sql");
            SQLiteDatabase mDb = mOpenHelper.getWritableDatabase();
            // Only logs here; result stays null, so the caller treats it as a failed query.
            if (mDb == null) {
                Log.e(TAG, "selectSQL exception Query:" + (sql == null ? "" : sql));
            } else {

                cursor = mDb.rawQuery(sql, null);
                if (cursor != null) {
                    cursor.moveToFirst();

                    result = new JSONObject();

                    JSONArray values = null;
                    JSONObject valuesWithMapKey = null;

                    if (mapKeyField != null) {
                        valuesWithMapKey = new JSONObject();
                    } else {
                        values = new JSONArray();
                    }


                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        JSONArray recordData = new JSONArray();
                        String mapKey = null;
                        for (int j = 0; j < cursor.getColumnCount(); j++) {
                            String data = cursor.getString(j);
                            if (mapKeyField != null && cursor.getColumnName(j).equals(mapKeyField)) {
                                mapKey = data;
                            } else {
                                recordData.put(data);
                            }
                        }

                        if (mapKeyField != null) {
                            // A repeated key overwrites the earlier row. If mapKeyField names no
                            // column, mapKey stays null, the put throws, and the whole query
                            // returns null.
                            valuesWithMapKey.put(mapKey, recordData);
                        } else {
                            values.put(recordData);
                        }
                    }

                    if (mapKeyField != null) {
                        result.put("values", valuesWithMapKey);
                    } else {
                        result.put("values", values);
                    }
                }
            }
        } catch (Exception e) {
            error = e;
        } finally {
            // A failure while closing also counts as an error, so the method returns null even if
            // the rows were read.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    error = e;
                }
            }
        }

        if (error != null) {
            Log.e(TAG, "selectSingleSQL error\n" + error.getMessage());
        }

        return error == null ? result : null;
    }

    /**
     * Drops the database and then creates it again; an IOException is only printed, which can
     * leave the cache without a database file.
     */
    public void clearDB() {
        try {
            mOpenHelper.dropDataBase();
            mOpenHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies the path, name and context to CreateFromCacheSQLiteHelper. onCreate and onUpgrade
     * do nothing, so tables must come from elsewhere, for example a write request's "executeSQLs".
     */
    private class DatabaseHelper extends CreateFromCacheSQLiteHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public String getDBPath() {
            // Resolves the app's standard private database location for DATABASE_NAME.
            return mContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        }

        @Override
        public Context getContext() {
            return mContext;
        }

        @Override
        public String getDBName() {
            return DATABASE_NAME;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        }
    }
}
