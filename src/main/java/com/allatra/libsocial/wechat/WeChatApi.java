/*
 * Bridges the WeChat Open SDK to the social API by sending login (auth) and webpage-share requests
 * and turning the replies into JSON for one stored callback. Each request stores its callback and
 * registers resumeListener on the commons flow's "onResume" event. Replies come in through
 * handleIntent, which passes them to onResp, while any resume that happens while the listener is
 * registered reports a cancellation with error code 2. Both paths end in report, which clears
 * callType, hands delivery to bounce, and after delivery drops the callback and the resume
 * listener. Only one pending call is tracked, so a new request replaces the stored callback.
 */
package com.allatra.libsocial.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.MediaUtils;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.bounce.Bounce;
import com.allatra.commons.utils.bounce.TimerBounce;
import com.allatra.libsocial.R;
import com.allatra.libsocial.SocialApi;
import com.allatra.libsocial.pojo.LoginPojo;
import com.allatra.libsocial.pojo.SharePojo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import rx.functions.Action1;

import timber.log.Timber;

public class WeChatApi implements IWXAPIEventHandler, SocialApi {
    private static final int THUMB_SIZE = 150;

    /**
     * Stays null when the app id resource is empty; otherwise it is created even if WeChat is not
     * installed.
     */
    private IWXAPI api = null;
    /**
     * Set to true only after WeChat is found installed and the app id is registered; canLogin and
     * canShare both return it.
     */
    private boolean ready = false;
    /**
     * Read by resumeListener when it fires, to choose the delayed report for a pending login.
     */
    private String callType = WXCallType.WXCallTypeNone;
    private Action1<String> callback;
    /**
     * Schedules delivery in report; a login cancellation is passed a 5000 ms delay and every other
     * result 0.
     */
    private Bounce bounce = new TimerBounce(5000);

    /**
     * Fires on any "onResume" while a call is pending. It reports errorCode 2, which is separate
     * from the 0, -1 and 1 that getErrorCode produces, and delays the report only when the pending
     * call is a login.
     */
    private Action1<Map<String, Object>> resumeListener = value -> {
        Timber.d("onResume received: operation cancelled");
        WeChatResultPojo resultPojo = new WeChatResultPojo();
        resultPojo.errorCode = 2;
        report(StorageUtils.toJson(resultPojo), callType.equals(WXCallType.WXCallTypeLogin));
    };

    /**
     * Reads the app id from resources. With an empty id nothing is created, and with WeChat
     * missing the API object exists but stays unregistered; ready is false in both cases.
     */
    public WeChatApi(Context context) {
        String appId = context.getString(R.string.wechat_app_id);
        Timber.d("initialize %s", appId);
        if (!TextUtils.isEmpty(appId)) {
            api = WXAPIFactory.createWXAPI(context, appId);
            if (api.isWXAppInstalled()) {
                api.registerApp(appId);
                ready = true;
            }
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Timber.d("onReq %s", req.toString());
    }

    /**
     * Invoked by the SDK from handleIntent. Auth and message-send replies become a
     * WeChatResultPojo reported at once; any other response type fails an assertion and reports
     * nothing.
     */
    @Override
    public void onResp(BaseResp resp) {
        Timber.d("onResp %s %s %s %s", resp.getClass().getSimpleName(), resp.openId, resp.errCode, resp.errStr);
        WeChatResultPojo resultPojo = new WeChatResultPojo();
        resultPojo.errorCode = getErrorCode(resp.errCode);
        boolean isAuth = resp instanceof SendAuth.Resp;
        if (isAuth) {
            // Only auth replies carry the authorization code; share results leave code null.
            resultPojo.code = ((SendAuth.Resp) resp).code;
        }
        if (isAuth || resp instanceof SendMessageToWX.Resp) {
            report(StorageUtils.toJson(resultPojo));
        } else {
            Assertions.fail("Unknown wechat response! %s", resp);
        }
    }

    /**
     * Only the callback is used; the activity and login payload are ignored.
     */
    @Override
    public void login(Activity activity, LoginPojo loginPojo, Action1<String> callback) {
        callType = WXCallType.WXCallTypeLogin;
        authorize(callback);
    }

    @Override
    public boolean canShare() {
        return ready;
    }

    @Override
    public boolean canLogin() {
        return ready;
    }

    @Override
    public void share(Activity activity, SharePojo shareData, Action1<String> callback) {
        callType = WXCallType.WXCallTypeShare;
        Bitmap bmp = null;
        // A missing or empty image means no thumbnail. Bytes that BitmapFactory cannot decode also
        // leave bmp null.
        if (!TextUtils.isEmpty(shareData.bmpData)) {
            byte[] bytes = Base64.decode(shareData.bmpData, Base64.NO_WRAP);
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        // A null shareToTimeline counts as false, so the share goes to a chat session.
        share(shareData.message, shareData.link, bmp, Boolean.TRUE.equals(shareData.shareToTimeline), callback);
    }

    /**
     * Always false, and logout does nothing, because no WeChat session state is kept here.
     */
    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public void logout() {
    }

    public void authorize(Action1<String> callback) {
        Timber.d("authorize");
        this.callback = callback;
        // The resume listener is registered before the request is sent, so returning to the app
        // without a reply still ends with a cancellation report.
        willMakeCall();

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }

    /**
     * @param shareMessage  Message associated with shared URL
     * @param link          URL to be shared
     * @param bmp           Preview image what will be shown when you send that link
     * @param shareTimeline <code>true</code> - share to wechat timeline, false - share to wechat friend
     * @param callback      callback called with result pojo containing sharing result / login result if successfull,
     *                      calls after timeout with cancelled result if unsuccessfull
     */
    public void share(String shareMessage, String link, Bitmap bmp, boolean shareTimeline, Action1<String> callback) {
        // Also entered from the SharePojo overload after it decodes the image.
        Timber.d("share %s %s %s %s", shareMessage, link, shareTimeline, callback);
        this.callback = callback;
        willMakeCall();

        // This check comes after the callback is stored and the resume listener is added. A share
        // attempted while not ready is therefore answered only at the next resume, with errorCode
        // 2 and no delay.
        if (!ready) {
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = link;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareMessage;
        msg.description = shareMessage;
        msg.mediaObject = webpage;
        if (bmp != null) {
            // scale the preview so that its longer side is THUMB_SIZE, keeping the aspect ratio
            float scale = (float) bmp.getWidth() / bmp.getHeight();
            int width = THUMB_SIZE, height = THUMB_SIZE;
            // For a 300x200 image the scale is 1.5, giving 150x100. For 200x400 it is 0.5, giving
            // 75x150. A square image takes the else branch and gets 150x150.
            if (scale > 1) height = (int) (height / scale);
            else width = (int) (width * scale);

            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
            // Unless it is reused as the thumbnail, the caller's bitmap is recycled here and cannot be drawn afterwards.
            if (thumbBmp != bmp) bmp.recycle();

            msg.thumbData = MediaUtils.toByteArray(thumbBmp);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time makes the transaction tag differ between successive shares.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // True sends to the WeChat timeline; false sends to a single chat session.
        req.scene = shareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * The activity receiving the SDK's intent must call this so that onReq/onResp run on this
     * object.
     */
    public void handleIntent(Intent intent) {
        api.handleIntent(intent, this);
    }

    /**
     * Paired with the removal inside report; every authorize and share call adds the listener
     * again.
     */
    private void willMakeCall() {
        LibCommonsCore.getFlow().addListener("onResume", resumeListener);
    }

    private void report(String jsonResult) {
        report(jsonResult, false);
    }

    /**
     * callType is cleared before the callback check, so it resets even when no callback is
     * pending. The delivered lambda invokes the callback, then nulls it and unregisters the resume
     * listener, so a later resume does not report a second time.
     */
    private void report(String jsonResult, boolean delayed) {
        callType = WXCallType.WXCallTypeNone;
        if (callback == null) {
            return;
        }
        bounce.call(() -> {
            callback.call(jsonResult);
            callback = null;
            LibCommonsCore.getFlow().removeListener("onResume", resumeListener);
        }, delayed ? 5000 : 0);
    }

    /**
     * Maps SDK codes to the bridge's codes: success is 0, user cancel is -1, and the listed
     * failures plus any unknown code are 1.
     */
    private int getErrorCode(int errCode) {
        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                return 0;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_BAN:
            case BaseResp.ErrCode.ERR_SENT_FAILED:
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                return 1;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                return -1;
            default:
                return 1;
        }
    }
}
