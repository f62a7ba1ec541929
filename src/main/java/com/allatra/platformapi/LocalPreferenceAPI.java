/*
 * Exposes the app's default SharedPreferences to callers that pass JSON text. Each call parses a
 * request naming a "key", plus a "value" for writes and a "valueType" for batch entries, then
 * reads or writes that entry. Single-value writes go through one editor created in the constructor
 * and commit at once. Batch writes use a fresh editor and commit once at the end. JSON parse
 * failures are printed and swallowed, so writes are skipped and reads fall back to the type's
 * default; config lookups are delegated to Settings with the parsed key.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allatra.service.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPreferenceAPI {
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    /**
     * Long-lived editor shared by putString, putInteger, putLong, putBoolean and clear. Each of
     * those commits right after staging, so on a single thread the editor holds nothing between
     * calls.
     */
    private SharedPreferences.Editor mEdit;

    /**
     * Fallbacks returned when a key is absent or the request JSON cannot be parsed. They are not
     * final, so changing one changes every later read that uses it.
     */
    private static String DEFAULT_STRING = "";
    private static int DEFAULT_INT = 0;
    private static long DEFAULT_LONG = 0;
    private static boolean DEFAULT_BOOLEAN = false;

    public LocalPreferenceAPI(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mEdit = mSharedPreferences.edit();
    }

    public void putCollection(String data) {
        try {
            // Expects an array of objects such as {"valueType":"integer","key":"count","value":5}.
            // Type names compare case-insensitively. Entries lacking valueType or key, or naming
            // any other type, are skipped without error.
            JSONArray jsonArray = new JSONArray(data);
            // A local editor makes the batch all-or-nothing: if a later element is not an object,
            // getJSONObject throws before commit, and none of the entries staged so far are
            // written.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String valueType = jsonObject.optString("valueType");
                String key = jsonObject.optString("key");
                if (valueType.length() > 0 && key.length() > 0) {
                    String strValue;
                    int intValue;
                    long longValue;
                    boolean boolValue;
                    if (valueType.equalsIgnoreCase("string")) {
                        strValue = jsonObject.optString("value");
                        editor.putString(key, strValue);
                    } else if (valueType.equalsIgnoreCase("integer")) {
                        // optInt yields 0 when "value" is absent or cannot be read as a number, so
                        // a bad value stores 0 instead of skipping the key.
                        intValue = jsonObject.optInt("value");
                        editor.putInt(key, intValue);
                    } else if (valueType.equalsIgnoreCase("long")) {
                        longValue = jsonObject.optLong("value");
                        editor.putLong(key, longValue);
                    } else if (valueType.equalsIgnoreCase("boolean")) {
                        boolValue = jsonObject.optBoolean("value");
                        editor.putBoolean(key, boolValue);
                    }
                }
            }
            // commit writes synchronously on the calling thread; its success flag is ignored.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same array shape as putCollection but ignores "value", and returns an object
     * mapping each key to its stored value. For example, [{"valueType":"boolean","key":"seen"}]
     * returns {"seen":false} when nothing is stored.
     */
    public JSONObject getCollection(String data) {
        // Stays null if the text is not a JSON array. If a later element is not an object, the
        // throw happens after the object below is created, so the caller gets the entries gathered
        // so far.
        JSONObject jsonReturnObject = null;
        try {
            JSONArray jsonArray = new JSONArray(data);
            jsonReturnObject = new JSONObject();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String valueType = jsonObject.optString("valueType");
                String key = jsonObject.optString("key");

                if (valueType.length() > 0 && key.length() > 0) {
                    if (valueType.equalsIgnoreCase("string")) {
                        // The single-value getters read only "key", so each array element can be
                        // handed to them unchanged.
                        jsonReturnObject.put(key, getString(jsonObject));
                    } else if (valueType.equalsIgnoreCase("integer")) {
                        jsonReturnObject.put(key, getInteger(jsonObject));
                    } else if (valueType.equalsIgnoreCase("long")) {
                        jsonReturnObject.put(key, getLong(jsonObject));
                    } else if (valueType.equalsIgnoreCase("boolean")) {
                        jsonReturnObject.put(key, getBoolean(jsonObject));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonReturnObject;
    }

    public void putString(String dataUnit) {
        try {
            // optString does not throw on a missing field, so a request without "key" or "value"
            // still writes an entry.
            JSONObject jsonObject = new JSONObject(dataUnit);
            String key = jsonObject.optString("key");
            String value = jsonObject.optString("value");

            mEdit.putString(key, value);
            mEdit.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putInteger(String dataUnit) {
        try {
            JSONObject jsonObject = new JSONObject(dataUnit);
            String key = jsonObject.optString("key");
            // A missing or non-numeric value is stored as 0.
            int value = jsonObject.optInt("value");

            mEdit.putInt(key, value);
            mEdit.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putLong(String dataUnit) {
        try {
            JSONObject jsonObject = new JSONObject(dataUnit);
            String key = jsonObject.optString("key");
            long value = jsonObject.optLong("value");

            mEdit.putLong(key, value);
            mEdit.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putBoolean(String dataUnit) {
        try {
            JSONObject jsonObject = new JSONObject(dataUnit);
            String key = jsonObject.optString("key");
            boolean value = jsonObject.optBoolean("value");

            mEdit.putBoolean(key, value);
            mEdit.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getString(JSONObject jsonObject) {
        String key = jsonObject.optString("key");
        // Returns an empty string for an absent key. A value stored under this key with another
        // type makes getString throw ClassCastException, which nothing here catches.
        return mSharedPreferences.getString(key, "");
    }

    public String getString(String dataUnit) {
        String result = DEFAULT_STRING;
        try {
            // Only the parse is guarded; on malformed JSON, result keeps DEFAULT_STRING.
            result = getString(new JSONObject(dataUnit));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getInteger(JSONObject jsonObject) {
        String key = jsonObject.optString("key");
        // Absent keys read as DEFAULT_INT; a value of another type under this key makes getInt
        // throw ClassCastException, which is not caught.
        return mSharedPreferences.getInt(key, DEFAULT_INT);

    }

    public int getInteger(String dataUnit) {
        int result = DEFAULT_INT;
        try {
            // Same pattern as getString(String): a failed parse returns DEFAULT_INT.
            result = getInteger(new JSONObject(dataUnit));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public long getLong(JSONObject jsonObject) {
        String key = jsonObject.optString("key");
        return mSharedPreferences.getLong(key, DEFAULT_LONG);
    }

    public long getLong(String dataUnit) {
        long result = DEFAULT_LONG;
        try {
            result = getLong(new JSONObject(dataUnit));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean getBoolean(JSONObject jsonObject) {
        String key = jsonObject.optString("key");
        return mSharedPreferences.getBoolean(key, DEFAULT_BOOLEAN);
    }

    public boolean getBoolean(String dataUnit) {
        boolean result = DEFAULT_BOOLEAN;
        try {
            result = getBoolean(new JSONObject(dataUnit));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getAppConfigValue(String data) {
        String key = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            key = jsonObject.optString("key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If parsing fails, the initial key is still passed on, so the Settings lookup runs either
        // way.
        return Settings.getAppConfigValue(mContext, key);
    }

    public void clear() {
        // Clears every entry in the default preferences file, not only keys written through this
        // class, then commits synchronously.
        mEdit.clear();
        mEdit.commit();
        Log.d("Lernio", "Local Preferences cleared");
    }
}
