package com.allatra.platformapi;

import android.app.Activity;

import com.allatra.commons.CommonsTestSupport.RecordingEngine;
import com.allatra.libsocial.SocialTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.allatra.commons.CommonsTestSupport.await;
import static org.junit.Assert.assertFalse;

/**
 * The javaBridge SNS calls as BridgeHandler makes them: canShare/canLogin answer through their
 * return value, authorize and share through NativeBridge.resultForCallback with the numeric
 * callback id. WeChat isn't installed here, so its answers are "can't" and code 2.
 */
@RunWith(RobolectricTestRunner.class)
public class SNSAPITest {
    private RecordingEngine engine;
    private SNSAPI snsapi;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        engine = SocialTestSupport.startSocial();
        snsapi = new SNSAPI();
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void canShareIsFalseForBothWeChatTargetsWhenWeChatIsMissing() throws Exception {
        assertFalse(snsapi.canShare(new JSONObject("{\"name\":\"wechat\",\"resultCallback\":3}")));
        assertFalse(snsapi.canShare(new JSONObject("{\"name\":\"wechat_moments\",\"resultCallback\":3}")));
    }

    @Test
    public void canLoginIsFalseWhenWeChatIsMissing() throws Exception {
        assertFalse(snsapi.canLogin(new JSONObject("{\"name\":\"wechat\",\"resultCallback\":3}")));
    }

    @Test
    public void authorizeAnswersTheNumericCallbackWhenNoAnswerCame() throws Exception {
        snsapi.authorize(new JSONObject("{\"name\":\"wechat\",\"resultCallback\":7}"));
        SocialTestSupport.awaitWeChatCall();
        SocialTestSupport.leaveAndReturn(controller);
        await(() -> engine.calls.contains("javascript:window.NativeBridge.resultForCallback(7,[{\"errorCode\":2}])"));
    }

    @Test
    public void shareToMomentsAnswersTheNumericCallbackWhenNoAnswerCame() throws Exception {
        snsapi.share(new JSONObject("{\"name\":\"wechat_moments\",\"resultCallback\":8,\"url\":\"https://example.com/a\","
                + "\"message\":\"hi\",\"image\":\"\"}"));
        SocialTestSupport.awaitWeChatCall();
        SocialTestSupport.leaveAndReturn(controller);
        await(() -> engine.calls.contains("javascript:window.NativeBridge.resultForCallback(8,[{\"errorCode\":2}])"));
    }
}
