package com.allatra.platformapi;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telvolor.android.livesdk.LiveHelpActivity;
import com.telvolor.android.livesdk.LiveSDK;
import com.telvolor.android.livesdk.LiveService;
import com.telvolor.android.livesdk.LiveSessionActivity;
import com.telvolor.android.livesdk.LiveTestBaseActivity;
import com.telvolor.android.livesdk.R;
import com.telvolor.liveserver.LiveServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * VoipAPI as the bridge calls it, with LiveService bound as Android binds it, against the
 * replacement server on the port that the app's base URL setting names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoipAPITest.FrameworkResultReceiver.class)
public class VoipAPITest {

    /**
     * Robolectric's own ResultReceiver shadow calls onReceiveResult at once on the sending thread,
     * passing over the receiver's Handler and binder; this one runs the framework's send, so the
     * service's answers arrive on the main thread as on a device.
     */
    @Implements(ResultReceiver.class)
    public static class FrameworkResultReceiver {
        @RealObject
        private ResultReceiver realReceiver;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            reflector(Framework.class, realReceiver).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface Framework {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }

    private final List<JSONObject> replies = new CopyOnWriteArrayList<>();
    private Application app;
    private LiveServer server;
    private Activity host;
    private VoipAPI voip;
    private int lastCallback;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LiveServer.start(URI.create(app.getString(R.string.sandbox_base_url)).getPort());
        LiveService service = Robolectric.buildService(LiveService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LiveService.class), service.onBind(new Intent(app, LiveService.class)));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        voip = new VoipAPI(host, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 20000) replies.add((JSONObject) msg.obj);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        voip.terminate("{}");
        server.stop();
        Locale.setDefault(Locale.US);
    }

    @Test
    public void bookedTimeIsTakenAndTheRequestCanBeRead() throws Exception {
        login("learner-1");
        long start = ok(call(voip::getNextAvailableTimes, "{sessionLength: 20}")).getJSONArray("times").getLong(0);
        assertTrue(start > System.currentTimeMillis());

        JSONObject created = book(start);
        assertEquals("SCHEDULED", created.getString("status"));
        assertEquals("LESSON", created.getString("sessionType"));
        assertEquals(start, created.getLong("sessionStartAt"));
        assertNotEquals(start, ok(call(voip::getNextAvailableTimes, "{}")).getJSONArray("times").getLong(0));
        JSONObject read = ok(call(voip::getSessionRequest, "{sessionRequestId: '" + created.getString("_id") + "'}"));
        assertEquals("Ann", read.getJSONObject("sessionRequest").getJSONObject("learner").getString("name"));

        // the same time again is refused by the server
        assertEquals("InvalidRequestException", error(call(voip::createSessionRequest, booking(start))));
    }

    @Test
    public void sessionOpensTheMeetingScreenWithLessonHelpAndLeaveThenTakesFeedback() throws Exception {
        login("learner-1");
        String id = book(firstFreeTime()).getString("_id");

        ok(call(voip::startSession, "{sessionRequestId: '" + id + "', locale: 'en_US',"
                + " lessonContentUrlQueryParams: {mode: 'kid'}, leftSessionCallback: 900}"));
        LiveSessionActivity meeting = Robolectric.buildActivity(LiveSessionActivity.class, started(LiveSessionActivity.class)).setup().get();
        WebView lesson = loadedLesson(meeting);
        String url = shadowOf(lesson).getLastLoadedUrl();
        assertTrue(url, url.startsWith(app.getString(R.string.sandbox_base_url) + "lessons/L1?mode=kid&authToken="));
        assertTrue(url, url.endsWith("&locale=en_US"));
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.helpB).getVisibility());
        assertEquals(View.GONE, meeting.findViewById(R.id.mutedAudioMessage).getVisibility());
        assertEquals("LEARNER_JOINED", request(id).getString("status"));

        meeting.findViewById(R.id.helpB).performClick();
        LiveHelpActivity help = Robolectric.buildActivity(LiveHelpActivity.class, started(LiveHelpActivity.class)).setup().get();
        idle();
        ((ViewGroup) help.findViewById(R.id.helpButtonContainer)).getChildAt(0).performClick();
        await(() -> help.findViewById(R.id.helpResultScrollview).getVisibility() == View.VISIBLE);

        meeting.onBackPressed();
        JSONObject left = reply(900);
        assertEquals(id, left.getString("sessionRequestId"));
        assertTrue(left.toString(), left.getLong("initialTime") > 0 && left.getLong("timeRemaining") > 0);

        // a rating that is missing is refused without stopping the service
        assertEquals("CheckedNullException", error(call(voip::sendSessionFeedback, "{sessionRequestId: '" + id + "'}")));
        JSONObject rated = ok(call(voip::sendSessionFeedback, "{sessionRequestId: '" + id + "', callQuality: 3,"
                + " teacherWasUnderstandable: false, teacherHelpfulness: 2}")).getJSONObject("sessionRequest");
        assertEquals("COMPLETED", rated.getString("status"));
        assertFalse(rated.getBoolean("teacherWasUnderstandable"));
        assertEquals("InvalidRequestException", error(call(voip::cancelSessionRequest, "{sessionRequestId: '" + id + "'}")));
    }

    @Test
    public void canceledRequestFreesItsTimeAndCannotBeStarted() throws Exception {
        login("learner-1");
        long start = firstFreeTime();
        String id = book(start).getString("_id");

        JSONObject canceled = ok(call(voip::cancelSessionRequest, "{sessionRequestId: '" + id + "'}"));
        assertEquals("LEARNER_CANCELED", canceled.getJSONObject("sessionRequest").getString("status"));
        assertEquals(start, firstFreeTime());
        assertEquals("SessionCanceledException", error(call(voip::startSession, "{sessionRequestId: '" + id + "'}")));
        assertFalse(ok(call(voip::isStartingSession, "{}")).getBoolean("startingSession"));
        assertEquals("InvalidRequestException", error(call(voip::cancelSessionRequest, "{sessionRequestId: '" + id + "'}")));
    }

    @Test
    public void callsBeforeAuthorizeOrAfterDeauthorizeAnswerTheSdkError() throws Exception {
        assertEquals("NotInitializedException", error(call(voip::authorize, "{clientId: 'c', learnerId: 'l', hmac: 'h'}")));
        ok(call(s -> voip.initialize(host, s), "{target: 'SANDBOX'}"));
        assertEquals("UserNotAuthorizedException", error(call(voip::getNextAvailableTimes, "{}")));
        assertFalse(ok(call(voip::isAuthorized, "{}")).getBoolean("authorized"));

        ok(call(voip::authorize, "{clientId: 'client-1', learnerId: 'learner-1', hmac: 'h'}"));
        assertEquals("learner-1", ok(call(voip::isAuthorized, "{}")).getString("learnerId"));
        assertEquals("AlreadyAuthorizedException", error(call(voip::authorize, "{clientId: 'c', learnerId: 'l', hmac: 'h'}")));
        ok(call(voip::deauthorize, "{}"));
        assertFalse(ok(call(voip::isAuthorized, "{}")).getBoolean("authorized"));
        assertEquals("UserNotAuthorizedException", error(call(voip::getSessionRequest, "{sessionRequestId: '1'}")));
    }

    @Test
    public void anotherLearnersRequestIsForbidden() throws Exception {
        login("learner-1");
        String id = book(firstFreeTime()).getString("_id");
        ok(call(voip::deauthorize, "{}"));
        ok(call(voip::authorize, "{clientId: 'client-1', learnerId: 'learner-2', hmac: 'h'}"));
        assertEquals("AccessForbiddenException", error(call(voip::getSessionRequest, "{sessionRequestId: '" + id + "'}")));
        assertEquals("ResourceNotFoundException", error(call(voip::getSessionRequest, "{sessionRequestId: 'nope'}")));
    }

    @Test
    public void helpAskedBeforeAnySessionFailsAndTheServiceKeepsAnswering() throws Exception {
        login("learner-1");
        LiveHelpActivity help = Robolectric.buildActivity(LiveHelpActivity.class).setup().get();
        idle();
        ((ViewGroup) help.findViewById(R.id.helpButtonContainer)).getChildAt(0).performClick();
        assertTrue(ok(call(voip::isAuthorized, "{}")).getBoolean("authorized"));
        idle();
        assertEquals(View.VISIBLE, help.findViewById(R.id.helpButtonsScrollview).getVisibility());

        // leaving the help screen lets go of its binding to the service
        int bound = shadowOf(app).getBoundServiceConnections().size();
        Robolectric.buildActivity(LiveHelpActivity.class).setup().pause().stop().destroy();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void audioVideoTestOpensTheTestScreenWhoseTestMeetingUsesTheTestLocale() throws Exception {
        ok(call(s -> voip.initialize(host, s), "{}"));
        // asked before any other call, so only this one tells the service its target
        ok(call(s -> voip.startAudioVideoTest(host, s), "{locale: 'de_DE'}"));
        LiveTestBaseActivity test = Robolectric.buildActivity(LiveTestBaseActivity.class, started(LiveTestBaseActivity.class)).setup().get();
        ok(call(voip::authorize, "{clientId: 'client-1', learnerId: 'learner-1', hmac: 'h'}"));

        test.findViewById(R.id.startTestSessionB).performClick();
        await(() -> test.findViewById(R.id.testBaseResultSuccess).getVisibility() == View.VISIBLE);
        Locale.setDefault(Locale.US);
        LiveSessionActivity meeting = Robolectric.buildActivity(LiveSessionActivity.class, started(LiveSessionActivity.class)).setup().get();
        await(() -> meeting.findViewById(R.id.testingViewContent).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, meeting.findViewById(R.id.helpB).getVisibility());
        await(() -> Locale.getDefault().equals(Locale.GERMANY));
    }

    @Test
    public void aTestResultThatComesAfterTheTestScreenIsLeftIsDropped() throws Exception {
        ok(call(s -> voip.initialize(host, s), "{}"));
        ok(call(s -> voip.startAudioVideoTest(host, s), "{}"));
        ActivityController<LiveTestBaseActivity> test = Robolectric.buildActivity(LiveTestBaseActivity.class, started(LiveTestBaseActivity.class)).setup();
        // no learner is authorized, so the service answers a failure
        test.get().findViewById(R.id.startTestSessionB).performClick();
        test.pause().stop().destroy();
        await(() -> !LiveSDK.getInstance().isStartingSession());
    }

    @Test
    public void helpTappedBeforeTheServiceConnectsIsStillSent() throws Exception {
        login("learner-1");
        String id = book(firstFreeTime()).getString("_id");
        ok(call(voip::startSession, "{sessionRequestId: '" + id + "'}"));
        LiveHelpActivity help = Robolectric.buildActivity(LiveHelpActivity.class).create().get();
        // tapped at once, before the screen's binding to the service has connected
        ((ViewGroup) help.findViewById(R.id.helpButtonContainer)).getChildAt(0).performClick();
        await(() -> help.findViewById(R.id.helpResultScrollview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theNextLessonLeavesOutAnEarlierSessionsParamsAndIgnoresASoundIdThatIsNoNumber() throws Exception {
        login("learner-1");
        String first = book(firstFreeTime()).getString("_id");
        String second = book(firstFreeTime()).getString("_id");
        ok(call(voip::startSession, "{sessionRequestId: '" + first + "', lessonContentUrlQueryParams: {mode: 'kid'}}"));
        started(LiveSessionActivity.class);
        ok(call(voip::startSession, "{sessionRequestId: '" + second + "'}"));
        LiveSessionActivity meeting = Robolectric.buildActivity(LiveSessionActivity.class, started(LiveSessionActivity.class)).setup().get();
        WebView lesson = loadedLesson(meeting);
        String url = shadowOf(lesson).getLastLoadedUrl();
        assertTrue(url, url.startsWith(app.getString(R.string.sandbox_base_url) + "lessons/L1?authToken="));

        // the page's request goes on loading; its sound id "100.mp3" is no number
        assertEquals(null, shadowOf(lesson).getWebViewClient().shouldInterceptRequest(lesson,
                app.getString(R.string.sandbox_base_url) + "sounds/mobile-playSoundEffect-100.mp3"));
    }

    /** The meeting screen's lesson page once it has loaded. */
    private WebView loadedLesson(LiveSessionActivity meeting) throws InterruptedException {
        // the lesson's web screen is added once the service has told whether this is a test session
        await(() -> meeting.findViewById(R.id.contentWebview) != null);
        WebView lesson = meeting.findViewById(R.id.contentWebview);
        await(() -> shadowOf(lesson).getLastLoadedUrl() != null);
        return lesson;
    }

    private void login(String learnerId) throws Exception {
        ok(call(s -> voip.initialize(host, s), "{}"));
        ok(call(voip::authorize, "{clientId: 'client-1', learnerId: '" + learnerId + "', hmac: 'h'}"));
    }

    private long firstFreeTime() throws Exception {
        return ok(call(voip::getNextAvailableTimes, "{}")).getJSONArray("times").getLong(0);
    }

    private String booking(long start) {
        return "{learnerName: 'Ann', lessonId: 'L1', sessionStartAt: " + start
                + ", learnerPhotoUrl: 'http://127.0.0.1/ann.png', hmac: 'h'}";
    }

    private JSONObject book(long start) throws Exception {
        return ok(call(voip::createSessionRequest, booking(start))).getJSONObject("sessionRequest");
    }

    private JSONObject request(String id) throws Exception {
        return ok(call(voip::getSessionRequest, "{sessionRequestId: '" + id + "'}")).getJSONObject("sessionRequest");
    }

    private Intent started(Class<?> activity) throws InterruptedException {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(activity.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** Calls the job with a fresh resultCallback and waits for its reply. */
    private JSONObject call(Consumer<String> job, String params) throws Exception {
        int callback = ++lastCallback;
        job.accept(new JSONObject(params).put("resultCallback", callback).toString());
        return reply(callback);
    }

    private JSONObject reply(int callback) throws InterruptedException {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (JSONObject reply : replies) {
                if (reply.optInt("callback") == callback) found[0] = reply;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static JSONObject ok(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply;
    }

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getString("error");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s (CommonsTestSupport.await
     * reports JavaScript calls of commons, which this area doesn't start).
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; replies: " + replies, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }
}
