/*
 * Keeps notification callback ids registered by callers and fans each push event out to them as
 * Handler messages, one per registered id. Arriving notifications are first appended to a per-user
 * history kept as JSON in the default preferences, then broadcast; open events are only broadcast.
 * Device info for the id-received event goes to a private preferences file named after TAG until a
 * positive callback id is set, and is replayed when one is.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allatra.libqoocotalk.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class NotificationAPI {
	public static final String TAG = NotificationAPI.class.getSimpleName();
	/**
	 * Ids are kept in registration order and may repeat; a repeated id gets each event once per
	 * copy.
	 */
	private ArrayList<Integer> arriveListeners = null;
	private ArrayList<Integer> openListeners = null;
	private Context mContext;
	private Handler mHandler;

	/**
	 * -1 means no listener yet; fireNotificationIdReceive treats any id not above 0 the same way.
	 */
	private int idReceivedCallback = -1;

	public NotificationAPI(Context context, Handler resultsHandler) {
		mHandler = resultsHandler;
		mContext = context;
		arriveListeners = new ArrayList<Integer>();
		openListeners = new ArrayList<Integer>();
	}

	public void setOnNotificationIdReceiveListener(String callbackData) {
		try {
			JSONObject callbackobj = new JSONObject(callbackData);
			idReceivedCallback = callbackobj.optInt("callback");
			Log.d(TAG, "set id received callback: " + idReceivedCallback);
			// Replays device info saved before a listener existed. The saved value is not removed,
			// so each later call replays it again.
			String data = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString("PushDeviceInfo", "");
			if (data != null && data.length() > 0) {
				JSONObject dataobj = new JSONObject(data);
				fireNotificationIdReceive(dataobj);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int setOnNotificationArriveListener(String callbackData) {
		int callbackid = 0;
		try {
			JSONObject callbackobj = new JSONObject(callbackData);
			// A request without "callback" registers id 0, which is also what is returned.
			callbackid = callbackobj.optInt("callback");
			Log.d(TAG, "added callback: " + callbackid);
			arriveListeners.add(callbackid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callbackid;
	}

	public int setOnNotificationOpenListener(String callbackData) {
		int callbackid = 0;
		try {
			JSONObject callbackobj = new JSONObject(callbackData);
			callbackid = callbackobj.optInt("callback");
			openListeners.add(callbackid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callbackid;
	}

	public void removeNotificationArriveListener(String callbackData) {
		try {
			JSONObject dataobj = new JSONObject(callbackData);
			int callbackid = dataobj.optInt("callbackId");
			// Integer.valueOf selects remove(Object), which drops the first matching id; a plain
			// int would remove by index instead. Only one copy of a repeated id goes. Removal
			// reads "callbackId", not "callback" as registration does.
			arriveListeners.remove(Integer.valueOf(callbackid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeNotificationOpenLister(String callbackData) {
		try {
			JSONObject dataobj = new JSONObject(callbackData);
			int callbackid = dataobj.optInt("callbackId");
			openListeners.remove(Integer.valueOf(callbackid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fireNotificationArrive(JSONObject jsonobj) {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String userid = pref.getString(mContext.getString(R.string.userid_key), "0");
			String pushListId = "pushNotificationList";
			// History is kept per user: user id "42" gives key "42_pushNotificationList", and with
			// no stored user id the prefix is "0".
			String key = userid + "_" + pushListId;
			Log.d(TAG, "key: " + key);
			String value = pref.getString(key, "");
			JSONObject pushListObj = null;
			int maxPushId = 0;
			if (value.length() > 0) {
				pushListObj = new JSONObject(value);
				// Keys are the decimal ids written below. A non-numeric key makes parseInt throw,
				// and the catch then skips both the save and the broadcast.
				Iterator<String> keylist = pushListObj.keys();
				while (keylist.hasNext()) {
					int pushId = Integer.parseInt(keylist.next());
					if (pushId > maxPushId) {
						maxPushId = pushId;
					}
				}
			} else {
				pushListObj = new JSONObject();
			}

			// Each new entry takes the next id after the largest: keys "1" and "3" give "4", and
			// an empty history gives "1".
			maxPushId++;
			pushListObj.put(maxPushId + "", jsonobj);

			String pushListData = pushListObj.toString();
			SharedPreferences.Editor sharedPrefEditor = pref.edit();
			sharedPrefEditor.putString(key, pushListData);
			// Saved before any listener is told, so the history keeps the notification even if
			// posting a message fails.
			sharedPrefEditor.commit();

			for (int i = 0; i < arriveListeners.size(); i++) {
				int callbackid = arriveListeners.get(i);
				Log.d(TAG, "fire notitication arrive event for callbackId " + callbackid);
				JSONObject obj = new JSONObject();
				obj.put("callback", callbackid);
				obj.put("data", jsonobj);
				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.NOTIFICATION_ARRIVE_CALLBACK, obj));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fireNotificationOpen(JSONObject jsonobj) {
		try {
			for (int i = 0; i < openListeners.size(); i++) {
				int callbackid = openListeners.get(i);
				Log.d(TAG, "fire notitication open event for callbackId " + callbackid);
				JSONObject obj = new JSONObject();
				obj.put("callback", callbackid);
				obj.put("data", jsonobj);
				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.NOTIFICATION_OPEN_CALLBACK, obj));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fireNotificationIdReceive(JSONObject jsonobj) {
		try {
			// Ids of 0 or below, including the initial -1, mean no listener. The info is then
			// saved for setOnNotificationIdReceiveListener to replay.
			if (idReceivedCallback > 0) {
				Log.d(TAG, "fire notitication id received event for callbackId " + idReceivedCallback);
				JSONObject obj = new JSONObject();
				obj.put("callback", idReceivedCallback);
				obj.put("data", jsonobj);
				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.NOTIFICATION_ID_RECEIVE_CALLBACK, obj));
			}
			else {
				// No listener yet: keep the device info until one is set
				SharedPreferences.Editor sharedPrefEditor = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
				sharedPrefEditor.putString("PushDeviceInfo", jsonobj.toString());
				sharedPrefEditor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
