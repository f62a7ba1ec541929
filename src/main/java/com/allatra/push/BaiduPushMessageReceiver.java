/*
 * Handles callbacks from the Baidu push service and relays the useful ones to the app's
 * JavaBridge. A successful bind joins the channel and user ids into one push id. It saves that id
 * through Settings and, if a bridge instance exists, sends it to the notification API. Arrived and
 * clicked notifications become one JSON object holding the title, the description as text and the
 * fields of the custom JSON string, which is then sent to the same API; a click also starts
 * CocosActivity. The message, tag and unbind callbacks only log, and every forward is skipped when
 * no bridge instance exists.
 */
package com.allatra.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.allatra.CocosActivity;
import com.allatra.platformapi.JavaBridge;
import com.allatra.service.Settings;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushMessageReceiver extends PushMessageReceiver {
  /**
   * TAG to Log
   */
  public static final String TAG = BaiduPushMessageReceiver.class
      .getSimpleName();
  /**
   * Provider name, passed to Settings together with the id and sent to the bridge as the
   * pushProvider value.
   */
  public static final String BAIDU_NAME = "Baidu";

  /**
   * 绑定请求的结果通过onBind返回。
   *
   * @param context  BroadcastReceiver的执行Context
   * @param errorCode 绑定接口返回值，0 - 成功
   * @param appid    应用id。errorCode非0时为null
   * @param userId   应用user id。errorCode非0时为null
   * @param channelId 应用channel id。errorCode非0时为null
   * @param requestId 向服务端发起的请求id。
   */
  @Override
  public void onBind(Context context, int errorCode, String appid,
                     String userId, String channelId, String requestId) {
    String responseString = "onBind errorCode=" + errorCode + " appid="
        + appid + " userId=" + userId + " channelId=" + channelId
        + " requestId=" + requestId;
    Log.d(TAG, responseString);
    // A nonzero errorCode ends the call after the log line; on success both ids must also be
    // non-null and non-empty before anything is saved.
    if (errorCode == 0) {
      // 绑定成功
      if (userId != null && userId.length() > 0 && channelId != null && channelId.length() > 0) {
        // Channel id first, then user id: channel "c1" and user "u9" give "c1:u9".
        String id = String.format("%s:%s",channelId,userId);
        // Saved before the bridge check, so the id is kept even when no bridge exists to receive
        // it.
        Settings.setPushNotificationID(context, BAIDU_NAME, id);
        Log.d(TAG, "baidu id: " + id);
        // getLastInstance can return null, as checked below; then the id is only saved and logged.
        JavaBridge bridge = JavaBridge.getLastInstance();
        if (bridge != null) {
          JSONObject receiveid = new JSONObject();
          // Failures from building the JSON or from the bridge call are caught and printed rather
          // than thrown out of onBind.
          try {
            receiveid.put("pushDeviceID", id);
            receiveid.put("pushProvider", BAIDU_NAME);
            receiveid.put("OS", "android");
            receiveid.put("pushVersion", 2);
            bridge.getNotificationAPI().fireNotificationIdReceive(receiveid);
          } catch (Exception E) {
            E.printStackTrace();
          }
        } else {
          Log.d(TAG, "bridge is null");
        }
      }
    }
  }


  /**
   * 接收透传消息的函数。
   *
   * @param context             上下文
   * @param message             推送的消息
   * @param customContentString 自定义内容,为空或者json字符串
   */
  @Override
  public void onMessage(Context context, String message,
                        String customContentString) {
    // Pass-through messages are only logged; nothing is forwarded to the bridge.
    String messageString = "onMessage message=\"" + message
        + "\" customContentString=" + customContentString;
    Log.d(TAG, messageString);
  }

  /**
   * 接收通知点击的函数。
   *
   * @param context             上下文
   * @param title               推送的通知的标题
   * @param description         推送的通知的描述
   * @param customContentString 自定义内容，为空或者json字符串
   */
  @Override
  public void onNotificationClicked(Context context, String title,
                                    String description, String customContentString) {
    String notifyString = "onNotificationClicked title=\"" + title
        + "\" description=\"" + description + "\" customContent="
        + customContentString;
    Log.d(TAG, notifyString);
    // Title and text go in first, so a custom key named title or text replaces them, since put
    // overwrites an existing key.
    JSONObject content = new JSONObject();
    try {
      content.put("title",title);
      content.put("text",description);
      // Null or empty custom content skips parsing. Text that is not valid JSON throws at the
      // constructor and lands in the outer catch, leaving content with just title and text.
      if (!TextUtils.isEmpty(customContentString)) {
        JSONObject customJson = new JSONObject(customContentString);
        Iterator<String> iterator = customJson.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          // getString copies non-string values, such as numbers, in string form; a key it rejects
          // is skipped and the loop goes on.
          try {
            String value = customJson.getString(key);
            content.put(key, value);
          } catch (JSONException e) {

          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // With no bridge the open event is dropped, but the activity below is still started.
    JavaBridge bridge = JavaBridge.getLastInstance();
    if (bridge != null) {
      bridge.getNotificationAPI().fireNotificationOpen(content);
    }

    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, which is
    // added below.
    Context appcontext = context.getApplicationContext();
    Intent intent = new Intent();
    intent.setClass(appcontext, com.allatra.CocosActivity.class);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    appcontext.startActivity(intent);
  }

  /**
   * 接收通知到达的函数。
   *
   * @param context             上下文
   * @param title               推送的通知的标题
   * @param description         推送的通知的描述
   * @param customContentString 自定义内容，为空或者json字符串
   */
  @Override
  public void onNotificationArrived(Context context, String title,
                                    String description, String customContentString) {
    String notifyString = "onNotificationArrived  title=\"" + title
        + "\" description=\"" + description + "\" customContent="
        + customContentString;
    Log.d(TAG, notifyString);
    // Builds the same merged object as onNotificationClicked; here a rejected custom key prints a
    // trace before the loop goes on.
    JSONObject content = new JSONObject();
    try {
      content.put("title",title);
      content.put("text",description);
      if (!TextUtils.isEmpty(customContentString)) {
        JSONObject customJson = new JSONObject(customContentString);
        Iterator<String> iterator = customJson.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          try {
            String value = customJson.getString(key);
            content.put(key, value);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Only forwards the arrival; unlike a click, no activity is started.
    JavaBridge bridge = JavaBridge.getLastInstance();
    if (bridge != null) {
      Log.d(TAG, "bridge is not null");
      bridge.getNotificationAPI().fireNotificationArrive(content);
    }
  }

  /**
   * setTags() 的回调函数。
   *
   * @param context      上下文
   * @param errorCode    错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
   * @param successTags  设置成功的tag
   * @param failTags     设置失败的tag
   * @param requestId    分配给对云推送的请求的id
   */
  @Override
  public void onSetTags(Context context, int errorCode,
                        List<String> successTags, List<String> failTags, String requestId) {
    // Tag results are only logged; errorCode is not acted on here or in the other tag callbacks.
    String responseString = "onSetTags errorCode=" + errorCode
        + " sucessTags=" + successTags + " failTags=" + failTags
        + " requestId=" + requestId;
    Log.d(TAG, responseString);
  }

  /**
   * delTags() 的回调函数。
   *
   * @param context      上下文
   * @param errorCode    错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
   * @param successTags  成功删除的tag
   * @param failTags     删除失败的tag
   * @param requestId    分配给对云推送的请求的id
   */
  @Override
  public void onDelTags(Context context, int errorCode,
                        List<String> successTags, List<String> failTags, String requestId) {
    String responseString = "onDelTags errorCode=" + errorCode
        + " sucessTags=" + successTags + " failTags=" + failTags
        + " requestId=" + requestId;
    Log.d(TAG, responseString);
  }

  /**
   * listTags() 的回调函数。
   *
   * @param context   上下文
   * @param errorCode 错误码。0表示列举tag成功；非0表示失败。
   * @param tags      当前应用设置的所有tag。
   * @param requestId 分配给对云推送的请求的id
   */
  @Override
  public void onListTags(Context context, int errorCode, List<String> tags,
                         String requestId) {
    String responseString = "onListTags errorCode=" + errorCode + " tags="
        + tags;
    Log.d(TAG, responseString);

  }

  /**
   * PushManager.stopWork() 的回调函数。
   *
   * @param context   上下文
   * @param errorCode 错误码。0表示从云推送解绑定成功；非0表示失败。
   * @param requestId 分配给对云推送的请求的id
   */
  @Override
  public void onUnbind(Context context, int errorCode, String requestId) {
    // Unbinding only logs; the push id saved in Settings is left as it was.
    String responseString = "onUnbind errorCode=" + errorCode
        + " requestId = " + requestId;
    Log.d(TAG, responseString);
  }

}
