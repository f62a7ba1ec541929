/*
 * Keeps a per-user set of alarms as one JSON object in SharedPreferences, keyed by alarm id, and
 * arms them as AlarmManager broadcasts to AlarmReceiver. The create, remove, remove-all and
 * get-all methods each parse a JSON string that carries a callback, update the stored list, and
 * post the callback with the resulting list to the Handler under a JavaBridge message code. A
 * second stored object maps each alarm id to a base request code, each new base being 8 above the
 * highest stored one. A one-time alarm uses the base itself and a weekly alarm uses base plus day
 * index. Cancelling rebuilds PendingIntents from these codes and the stored alarm, so both must
 * still be present when an alarm is cancelled.
 */
package com.allatra.platformapi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allatra.libqoocotalk.R;
import com.allatra.notifications.AlarmReceiver;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmAPI {
    public static final String TAG = AlarmAPI.class.getSimpleName();


    /**
     * Private preferences file that holds both stored objects; their keys inside it carry the
     * user-id prefix.
     */
    private static final String ALARMS_PREF_NAME = "alarms_preferences";
    private static final String ALARMS_PREF_LIST_KEY = "alarmList";
    /**
     * Key of the JSON object mapping alarm id to its base request code, for example {"a":1,"b":9}.
     */
    private static final String ALARMS_PREF_REQUEST_CODES_KEY = "alarmBaseRequestCodes";

    /**
     * Lowest valid base code; getAlarmBaseRequestCode returns 0 for an unknown id, which falls
     * below this and so means nothing is armed to cancel.
     */
    private static final int MIN_REQUEST_CODE = 1;

    private Context mContext;
    /**
     * Receives every bridge result as a Message whose obj is a JSONObject holding the caller's
     * callback and the resulting alarm list.
     */
    private Handler mHandler;

    public AlarmAPI(Context appContext, Handler handler) {
        mHandler = handler;
        mContext = appContext;
    }

    /**
     * Stores or replaces the alarm under its id and arms it when enabled; the input carries id,
     * enabled, hour, minute, either weekDays or day, month and year, and a callback.
     */
    public void createAlarm(String data) {
        try {
            Log.d(TAG, "%@%@==> createAlarm " + data);
            JSONObject parameters = new JSONObject(data);
            String alarmId = parameters.optString("id");
            // Only an integer 1 enables the alarm; a missing field reads as 0, so the alarm is
            // stored but not armed.
            boolean isEnabled = parameters.optInt("enabled") == 1;
            SharedPreferences preferences = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
            String preferenceKey = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
            // If the stored list cannot be parsed this is null, the later put throws, and the
            // catch ends the call with nothing saved or posted.
            JSONObject alarms = getAllAlarmsJSON();
            // Any earlier arming under this id is cancelled while its stored entry is still there.
            cancelAlarmIfExists(alarmId, alarms, true);
            // A second parse keeps callback out of the stored copy while parameters still holds it
            // for the reply.
            JSONObject newAlarmParameters = new JSONObject(data);
            newAlarmParameters.remove("callback");
            alarms.put(alarmId + "", newAlarmParameters);
            String alarmString = alarms.toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(preferenceKey, alarmString);
            // commit() writes to disk before returning, so the list is persisted before the alarm
            // is armed.
            editor.commit();

            if (isEnabled) {
                // parameters still carries the id, which activateAlarm uses to assign the request
                // codes and fill the intent extras.
                activateAlarm(parameters);
            }

            JSONObject result = new JSONObject();
            // getString throws when callback is missing; by then the alarm is already saved and
            // armed, but no reply is posted.
            result.put("callback", parameters.getString("callback"));
            result.put("result", alarms);
            mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.ALARM_CREATION_FINISHED_CALLBACK, result));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Cancels and deletes the alarm named by id, then posts the remaining list with the callback.
     */
    public void removeAlarm(String data) {
        try {
            Log.d(TAG, "%@%@==> removeAlarm " + data);
            JSONObject parameters = new JSONObject(data);
            String alarmId = parameters.optString("id");
            SharedPreferences preferences = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String preferenceKey = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
            JSONObject alarms = getAllAlarmsJSON();
            // Cancelling has to come before removal because it reads the alarm's enabled flag and
            // weekDays from this object to rebuild its request codes. The base code is cleared
            // only when the alarm was enabled with a valid base.
            cancelAlarmIfExists(alarmId, alarms, true);
            alarms.remove(alarmId);
            editor.putString(preferenceKey, alarms.toString());
            editor.commit();
            JSONObject result = new JSONObject();
            result.put("callback", parameters.getString("callback"));
            result.put("result", alarms);
            mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.ALARM_REMOVE_FINISHED_CALLBACK, result));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Cancels every stored alarm, then resets both the list and the request-code map to empty
     * objects for the current user.
     */
    public void removeAllAlarms(String data) {
        try {
            Log.d(TAG, "%@%@==> removeAllAlarms " + data);
            JSONObject parameters = new JSONObject(data);
            SharedPreferences preferences = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
            String preferenceListKey = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
            String preferenceRequestKey = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
            String allAlarmsString = preferences.getString(preferenceListKey, "{}");
            JSONObject alarms = new JSONObject(allAlarmsString);
            Iterator<?> iterator = alarms.keys();
            String key;
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                if (alarms.get(key) instanceof JSONObject) {
                    // false skips removing each code one by one, since the whole request-code map
                    // is replaced with {} below.
                    cancelAlarmIfExists(key, alarms, false);
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(preferenceListKey, "{}");
            editor.putString(preferenceRequestKey, "{}");
            editor.commit();
            JSONObject result = new JSONObject();
            result.put("callback", parameters.getString("callback"));
            // The reply reports an empty list, matching what was just stored.
            result.put("result", new JSONObject());
            mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.ALARM_REMOVE_ALL_FINISHED_CALLBACK, result));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Replies with the list exactly as stored, keyed by alarm id and without callback fields.
     */
    public void getAllAlarms(String data) {
        try {
            Log.d(TAG, "%@%@==> getAllAlarms " + data);
            JSONObject parameters = new JSONObject(data);
            JSONObject alarms = getAllAlarmsJSON();
            JSONObject result = new JSONObject();
            result.put("callback", parameters.getString("callback"));
            result.put("result", alarms);
            Log.d(TAG, "%@%@==> getAllAlarms result " + alarms);
            mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.ALARM_GET_ALL_CALLBACK, result));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Arms every enabled stored alarm again without posting any reply; disabled entries and values
     * that are not objects are skipped.
     */
    public void resetAllAlarms() {
        try {
            JSONObject alarms = getAllAlarmsJSON();
            Iterator<?> iterator = alarms.keys();
            String key;
            JSONObject alarmParameters;
            JSONObject newAlarmParameters;
            boolean isEnabled;
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                if (alarms.get(key) instanceof JSONObject) {
                    alarmParameters = (JSONObject) alarms.get(key);
                    // Works on a copy so putting the id leaves the parsed stored entry unchanged,
                    // and takes the id from the key so it always matches where the alarm is
                    // stored.
                    newAlarmParameters = new JSONObject(alarmParameters.toString());
                    newAlarmParameters.put("id", key);
                    isEnabled = alarmParameters.optInt("enabled") == 1;
                    if (isEnabled) {
                        // Each activation assigns a fresh base code, so after a reset the stored
                        // codes differ from the ones used before.
                        activateAlarm(newAlarmParameters);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns {} when the user has no stored list and null when reading or parsing fails.
     */
    public JSONObject getAllAlarmsJSON() {
        JSONObject result = null;
        try {
            SharedPreferences preferences = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
            String preferenceKey = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
            String allAlarmsString = preferences.getString(preferenceKey, "{}");
            result = new JSONObject(allAlarmsString);

        } catch (Exception exception) {
            exception.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Every alarm intent has the same component and action, and extras are ignored when
     * PendingIntents are matched, so the request code alone separates one armed alarm from
     * another; the extras hand the id and code to AlarmReceiver.
     */
    private PendingIntent getAlarmIntent(String alarmId, int requestCode) {
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.setAction("com.allatra.intent.action.ALARM");
        intent.putExtra("alarmId", alarmId);
        intent.putExtra("requestCode", requestCode);
        return PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arms one alarm: a single wake-up when weekDays is missing or empty, otherwise one weekly
     * repeating wake-up per listed day.
     */
    private void activateAlarm(JSONObject alarmParameters) {
        try {
            JSONArray weekDays = alarmParameters.optJSONArray("weekDays");
            int hour = alarmParameters.optInt("hour");
            int minute = alarmParameters.optInt("minute");
            String alarmId = alarmParameters.optString("id");
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
            PendingIntent pendingIntent;
            // A new base is generated before the mode is chosen, so one-time alarms also take a
            // base; weekly alarms add each day index to it.
            int baseReqCode = generateAlarmBaseRequestCode(alarmId);
            if (weekDays == null || weekDays.length() == 0) {
                int day = alarmParameters.optInt("day");
                int month = alarmParameters.optInt("month");
                int year = alarmParameters.optInt("year");
                Calendar calendar = Calendar.getInstance();
                // The date applies only when day, month and year are all positive; otherwise the
                // alarm targets today at the given hour and minute.
                if (day > 0 && month > 0 && year > 0) {
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    calendar.set(Calendar.MONTH, month - 1); // because the month field starts with 0
                    calendar.set(Calendar.YEAR, year);
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Calendar currentCalendar = Calendar.getInstance();
                // A time that is not after now is not armed at all, for example hour 7 and minute
                // 30 with no date, requested at 9:00, sets nothing.
                if (calendar.after(currentCalendar)) {
                    pendingIntent = getAlarmIntent(alarmId, baseReqCode);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
            } else {
                for (int index = 0; index < weekDays.length(); index++) {
                    // Day indices are strings counted from 0 and shifted to Calendar's 1-based
                    // days: "0" becomes SUNDAY (1), "6" becomes SATURDAY (7), and "7" gives 8,
                    // which wraps to SUNDAY.
                    int day = Integer.parseInt(weekDays.getString(index));
                    day += 1;
                    if (day > Calendar.SATURDAY) {
                        day = Calendar.SUNDAY;
                    }
                    // Uses the unshifted index, so base 9 with weekDays ["1","3"] arms codes 10
                    // and 12 for Monday and Wednesday; cancelAlarmIfExists must use the same sum.
                    int reqCode = Integer.parseInt(weekDays.getString(index)) + baseReqCode;
                    Calendar currentCalendar = Calendar.getInstance();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Setting DAY_OF_WEEK moves within the current week, which can land on a day
                    // before today.
                    calendar.set(Calendar.DAY_OF_WEEK, day);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // if this week's occurrence has already passed, start from next week
                    if (calendar.before(currentCalendar)) {
                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                    }
                    pendingIntent = getAlarmIntent(alarmId, reqCode);
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                    Log.d(TAG, "%@%@==> setRepeating RecCode: " + reqCode + "; Calendar = " + calendar.toString());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds an intent with the same component, action and request code as getAlarmIntent, so
     * cancel() removes the matching alarm from AlarmManager.
     */
    private void cancelAlarmIntent(int reqCode) {
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.setAction("com.allatra.intent.action.ALARM");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, reqCode, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Cancels the AlarmManager entries for one stored alarm and, when asked, drops its base code;
     * the alarm list itself is not changed here.
     */
    private void cancelAlarmIfExists(String alarmId, JSONObject alarms, boolean removeFromBaseReqCodes) {
        try {
            // When no object is stored under the id this is null, the next line throws, and the
            // catch returns with nothing cancelled.
            JSONObject alarmParameters = alarms.optJSONObject(alarmId);
            boolean isEnabled = alarmParameters.optInt("enabled") == 1;
            JSONArray weekDays = alarmParameters.optJSONArray("weekDays");
            int baseReqCode = getAlarmBaseRequestCode(alarmId);
            // Only enabled alarms with a stored base were armed, so other alarms have nothing to
            // cancel and keep any base code they had.
            if (isEnabled && baseReqCode >= MIN_REQUEST_CODE) {
                if (weekDays == null || weekDays.length() <= 0) {
                    cancelAlarmIntent(baseReqCode);
                } else {
                    for (int index = 0; index < weekDays.length(); index++) {
                        // Same base-plus-index sum as activateAlarm.
                        int reqCode = Integer.parseInt(weekDays.getString(index)) + baseReqCode;
                        cancelAlarmIntent(reqCode);
                    }
                }
                if (removeFromBaseReqCodes) {
                    JSONObject reqCodes = getAlarmRequestCodesJSON();
                    if (reqCodes.has(alarmId)) {
                        reqCodes.remove(alarmId);
                        SharedPreferences preferences = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        String preferenceRequestKey = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
                        editor.putString(preferenceRequestKey, reqCodes.toString());
                        editor.commit();
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Scopes a key to the user id read from default preferences, "0" when none is saved; for
     * example user 42 and alarmList give "42_alarmList".
     */
    private String getUserDependentLocalPrefsKey(String originalKey) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String userId = sharedPreferences.getString(mContext.getString(R.string.userid_key), "0");
        return userId + "_" + originalKey;
    }

    /**
     * Returns {} when nothing is stored and null when reading or parsing fails, which makes
     * callers throw into their own catch.
     */
    private JSONObject getAlarmRequestCodesJSON() {
        JSONObject result = null;
        try {
            SharedPreferences preferences = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
            String preferenceKey = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
            String reqCodeString = preferences.getString(preferenceKey, "{}");
            result = new JSONObject(reqCodeString);

        } catch (Exception exception) {
            exception.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * The new base is 1 when no Integer code is stored. Otherwise it is 8 above the highest stored
     * code, so stored 1 and 7 give 15. It is saved under the alarm id, replacing any earlier one.
     * If reading or saving fails, 1 is returned without being saved.
     */
    private int generateAlarmBaseRequestCode(String alarmId) {
        int newReqCode = MIN_REQUEST_CODE;
        try {
            JSONObject requestCodes = getAlarmRequestCodesJSON();
            SharedPreferences preferences = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
            String preferenceKey = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
            Iterator<?> iterator = requestCodes.keys();
            String key;
            int reqCode;
            boolean isFound = false;
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                // Only Integer values count; other value types are ignored when looking for the
                // highest code.
                if (requestCodes.get(key) instanceof Integer) {
                    reqCode = (Integer) requestCodes.get(key);
                    // Using >= lets a stored code equal to 1 set isFound, so a lone stored 1
                    // yields 9 rather than 1.
                    if (reqCode >= newReqCode) {
                        newReqCode = reqCode;
                        isFound = true;
                    }
                }
            }

            if (isFound) {
                newReqCode += 8;
            }

            requestCodes.put(alarmId, newReqCode);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(preferenceKey, requestCodes.toString());
            editor.commit();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return newReqCode;
    }

    /**
     * Returns the stored base for the id, or 0 when it is absent, is not an Integer, or cannot be
     * read.
     */
    private int getAlarmBaseRequestCode(String alarmId) {
        int resp = 0;
        try {
            JSONObject requestCodes = getAlarmRequestCodesJSON();
            if (requestCodes.has(alarmId)) {
                if (requestCodes.get(alarmId) instanceof Integer) {
                    resp = requestCodes.optInt(alarmId);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return resp;
    }

}
