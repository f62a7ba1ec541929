package com.allatra.libsocial;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.allatra.commons.CommonsTestSupport;
import com.allatra.commons.CommonsTestSupport.RecordingEngine;
import com.allatra.commons.LibCommonsCore;
import com.allatra.libsocial.wechat.WeChatApi;
import com.facebook.internal.AppCall;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static com.allatra.commons.CommonsTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts commons and libsocial as the app does. Robolectric starts no manifest provider and grants
 * no install-time permission, so the Facebook SDK's init provider is run and INTERNET granted here.
 */
public class SocialTestSupport {

    public static RecordingEngine startSocial() throws Exception {
        RecordingEngine engine = CommonsTestSupport.startCommons();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.allatra.libqoocotalk.FacebookInitProvider");
        Field instance = LibSocialCore.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        LibSocialCore.init(application);
        return engine;
    }

    /** Waits until WeChatApi holds a call's callback, i.e. the bridge has handed the call over. */
    public static Object awaitWeChatCall() throws Exception {
        return awaitWeChatCall(null);
    }

    /** Waits until WeChatApi holds a callback other than the given one, and returns it. */
    public static Object awaitWeChatCall(Object previous) throws Exception {
        Field callback = WeChatApi.class.getDeclaredField("callback");
        callback.setAccessible(true);
        Object[] held = new Object[1];
        await(() -> {
            try {
                return (held[0] = callback.get(LibSocialCore.getWeChatApi())) != null && held[0] != previous;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return held[0];
    }

    /** Holds the calling thread, as slow work does. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The user leaves the app (e.g. for WeChat) and comes back to it. */
    public static void leaveAndReturn(ActivityController<Activity> controller) {
        controller.pause().stop().restart().start().resume();
    }

    /**
     * Waits for the Facebook SDK to start its activity from the given one. A dialog's call is held
     * pending only after its activity has started, so that is waited for too.
     */
    public static IntentForResult startedForResult(Activity activity) throws Exception {
        IntentForResult[] started = new IntentForResult[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        UUID call = NativeProtocol.getCallIdFromIntent(started[0].intent);
        await(() -> {
            AppCall pending = AppCall.Companion.getCurrentPendingCall();
            return call == null || pending != null && call.equals(pending.getCallId());
        });
        return started[0];
    }

    /** Hands an activity result over the way the app's activity does: through the flow. */
    public static void activityResult(int requestCode, int resultCode, Intent data) {
        Map<String, Object> result = new HashMap<>();
        result.put("requestCode", requestCode);
        result.put("resultCode", resultCode);
        result.put("intentData", data);
        LibCommonsCore.getFlow().onEvent("onActivityResult", result);
    }
}
