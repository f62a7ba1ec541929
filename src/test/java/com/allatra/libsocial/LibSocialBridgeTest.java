package com.allatra.libsocial;

import android.app.Activity;
import android.content.Intent;

import com.allatra.commons.CommonsTestSupport.RecordingEngine;
import com.allatra.commons.LibCommonsCore;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static com.allatra.commons.CommonsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The libSocialBridge calls as JavaScript makes them, for both services. Sign-in can't be reached
 * here: Facebook answers with what its SDK reports when the user cancels its activity, and WeChat,
 * which isn't installed, with the code for "no answer by the time the app came back" (2).
 */
@RunWith(RobolectricTestRunner.class)
public class LibSocialBridgeTest {
    private RecordingEngine engine;
    private LibSocialBridge bridge;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        engine = SocialTestSupport.startSocial();
        bridge = new LibSocialBridge();
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    private void answered(String call) throws Exception {
        await(() -> engine.calls.contains("javascript:" + call));
    }

    @Test
    public void canLoginAnswersTrueForFacebookAndFalseForAWeChatNotInstalled() throws Exception {
        bridge.canLogin("{\"service\":\"facebook\",\"callback\":\"fb\"}");
        bridge.canLogin("{\"service\":\"WeChat\",\"callback\":\"wx\"}");
        answered("fb({\"canLogin\":true})");
        answered("wx({\"canLogin\":false})");
    }

    @Test
    public void canShareAnswersTrueForFacebookAndFalseForAWeChatNotInstalled() throws Exception {
        bridge.canShare("{\"service\":\"facebook\",\"callback\":\"fb\"}");
        bridge.canShare("{\"service\":\"WeChat\",\"callback\":\"wx\"}");
        answered("fb({\"canShare\":true})");
        answered("wx({\"canShare\":false})");
    }

    @Test
    public void isLoggedInAnswersFalseWithoutAToken() throws Exception {
        bridge.isLoggedIn("{\"service\":\"facebook\",\"callback\":\"fb\"}");
        bridge.isLoggedIn("{\"service\":\"WeChat\",\"callback\":\"wx\"}");
        answered("fb({\"isLoggedIn\":false})");
        answered("wx({\"isLoggedIn\":false})");
    }

    @Test
    public void logoutCallsBackWithNoArguments() throws Exception {
        bridge.logout("{\"service\":\"facebook\",\"callback\":\"fb\"}");
        bridge.logout("{\"service\":\"WeChat\",\"callback\":\"wx\"}");
        answered("fb()");
        answered("wx()");
    }

    @Test
    public void facebookLoginReportsTheCancelTheSdkReports() throws Exception {
        bridge.login("{\"service\":\"facebook\",\"callback\":\"done\",\"facebookPermissions\":[\"email\"]}");
        IntentForResult started = SocialTestSupport.startedForResult(controller.get());
        // The user backs out of the SDK's login activity.
        SocialTestSupport.activityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        answered("done({\"code\":-1})");
    }

    @Test
    public void facebookShareReportsTheCancelTheSdkReports() throws Exception {
        bridge.share("{\"service\":\"facebook\",\"callback\":\"done\",\"link\":\"https://example.com/a\"}");
        IntentForResult started = SocialTestSupport.startedForResult(controller.get());
        // The user closes the SDK's share dialog.
        Intent data = NativeProtocol.createProtocolResultIntent(started.intent, null, new FacebookOperationCanceledException());
        SocialTestSupport.activityResult(started.requestCode, Activity.RESULT_CANCELED, data);
        answered("done({\"code\":-1})");
    }

    @Test
    public void weChatLoginReportsCodeTwoFiveSecondsAfterTheAppCameBack() throws Exception {
        bridge.login("{\"service\":\"WeChat\",\"callback\":\"done\"}");
        SocialTestSupport.awaitWeChatCall();
        SocialTestSupport.leaveAndReturn(controller);
        long back = System.currentTimeMillis();
        answered("done({\"errorCode\":2})");
        assertTrue(System.currentTimeMillis() - back >= 4000);
    }

    @Test
    public void weChatShareWithoutTimelineFlagReportsCodeTwoWhenTheAppComesBack() throws Exception {
        bridge.share("{\"service\":\"WeChat\",\"callback\":\"done\",\"link\":\"https://example.com/a\",\"message\":\"hi\"}");
        SocialTestSupport.awaitWeChatCall();
        SocialTestSupport.leaveAndReturn(controller);
        answered("done({\"errorCode\":2})");
    }

    /**
     * Two calls wait for the app to come back; JavaScript is slow to take an answer and other work
     * runs between the two reports. The latest call is answered once, and WeChat answers later calls.
     */
    @Test
    public void weChatCallsMadeTogetherAnswerOnceAndLaterCallsStillAnswer() throws Exception {
        LibCommonsCore.getJSEngineCore().registerEngine(command -> {
            SocialTestSupport.sleep(300);
            engine.calls.add(command);
        });
        String share = "{\"service\":\"WeChat\",\"link\":\"https://example.com/a\",\"message\":\"hi\",\"callback\":";
        bridge.share(share + "\"first\"}");
        Object first = SocialTestSupport.awaitWeChatCall();
        LibCommonsCore.getFlow().addListener("onResume", event -> SocialTestSupport.sleep(100));
        bridge.share(share + "\"done\"}");
        Object done = SocialTestSupport.awaitWeChatCall(first);
        SocialTestSupport.leaveAndReturn(controller);
        answered("done({\"errorCode\":2})");

        bridge.share(share + "\"again\"}");
        SocialTestSupport.awaitWeChatCall(done);
        SocialTestSupport.leaveAndReturn(controller);
        answered("again({\"errorCode\":2})");
        assertEquals(1, engine.calls.stream().filter(call -> call.startsWith("javascript:done(")).count());
    }
}
