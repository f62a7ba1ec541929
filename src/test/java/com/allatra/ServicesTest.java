package com.allatra;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.telvolor.liveserver.LiveServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.AsrServer;
import stubserver.VoicePrintServer;

import static com.allatra.qasar.SpeechTestSupport.speech;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Speech, payments, social, images, push, alarms and live sessions, through the app's javaBridge. */
public class ServicesTest extends AppTest {

    /** The app built with a push app id (its baidu_app_id string is empty in res/). */
    @Implements(Resources.class)
    public static class BaiduAppId extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected String getString(int id) {
            return id == com.allatra.libqoocotalk.R.string.baidu_app_id ? "app-1" : reflector(Real.class, real).getString(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            String getString(int id);
        }
    }

    @After
    public void quietMicrophone() {
        // a take left running would flood the next test's looper with volume callbacks
        js.stopRecognizing();
        js.stopVoicePrintRecording();
    }

    /** The arguments of the page's latest resultForCallback(callback, [...]), once it comes. */
    private static JSONArray reply(int callback) throws Exception {
        return new JSONArray("[" + answer(callback) + "]");
    }

    @Test
    public void speechSentOnStopComesBackAsTheRecognisedRow() throws Exception {
        try (AsrServer asr = new AsrServer(0)) {
            Device.microphone(List.of(speech("en-us", "open the door", "pad", "0.3", "0")));
            js.init(q("{'qasarId':'test','qasarHost':'127.0.0.1:" + asr.getPort() + "','language':'en','resultCallback':1}"));
            assertEquals("[0]", reply(1).toString());
            // a trail long enough that only the page's stop ends the take
            js.setGrammar(q("{'grammar':'Open the door|Good morning|Stop','trailtimeout':20000}"));
            js.startRecognizing(q("{'progressCallback':2,'volumeCallback':3,'finishCallback':4,'infoCallback':5}"));
            await(Device::heard);
            js.stopAndSendToASR();
            assertEquals("Open the door", reply(4).getJSONArray(0).getJSONArray(0).getString(0));
        }
    }

    @Test
    public void aVoiceSentOnStopIsRegistered() throws Exception {
        try (VoicePrintServer server = new VoicePrintServer(0)) {
            js.initVoicePrint(q("{'voicePrintHost':'127.0.0.1:" + server.getPort() + "','userId':'alice','resultCallback':1}"));
            assertEquals("[0]", reply(1).toString());
            Device.microphone(List.of(speech("en-us+m3", "The quick brown fox jumps over the lazy dog. My voice is my password, please verify me.")));
            js.startVoicePrintRecording(q("{'action':'register','userId':'alice','progressCallback':2,'volumeCallback':3,'finishCallback':4}"));
            await(Device::heard);
            js.stopAndSendToVoicePrint();
            assertTrue(reply(4).getJSONObject(0).getBoolean("result"));
        }
    }

    @Test
    public void purchasesAndProductInfoAskedByThePageAreNeverPaid() throws Exception {
        js.purchase(q("{'callback':10,'orderId':'o-1','User':{'Name':'ann'},'PaymentType':{'ValidityPeriod':{'Vendor':"
                + "{'venderId':104,'itemId':'gems','groupId':'g1','price':'1.99','currency':'$','itemName':'Gems'}}}}"));
        JSONObject purchase = reply(10).getJSONObject(0);
        assertFalse(purchase.getBoolean("success"));
        assertEquals("Purchase not made: no store grants purchases in this build (test vendor)", purchase.getString("error"));
        js.getProductInfo(q("{'callback':11,'venderId':10,'infoItems':['gems']}"));
        assertEquals("Problem setting up in-app billing: public key not found", reply(11).getJSONObject(0).getString("error"));
    }

    @Test
    public void socialCallsAnswerWhatWeChatReports() throws Exception {
        js.canShare(q("{'resultCallback':20,'name':'wechat'}"));
        js.canLogin(q("{'resultCallback':21,'name':'wechat'}"));
        assertEquals("[false]", reply(20).toString());
        assertEquals("[false]", reply(21).toString());
        js.authorize(q("{'resultCallback':22,'name':'wechat'}"));
        run(50);
        controller.pause().stop().restart().start().resume();
        assertEquals("[{\"errorCode\":2}]", reply(22).toString());
    }

    @Test
    public void aPickedImageReachesThePageAsAProviderPathAndAsBase64() throws Exception {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.gallery";
        app.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(gallery, app);
        js.isSourceTypeAvailable(q("{'sourceType':'PhotoLibrary','callback':30}"));
        assertEquals("[true]", reply(30).toString());

        js.pickImage(q("{'callback':31,'width':100,'height':100}"));
        run(50);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        File png = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] bytes = Files.readAllBytes(png.toPath());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        String path = reply(31).getString(0);
        assertTrue(path, path.startsWith("content://com.boost.voice/"));
        // left open: closing its descriptor needs java.io opened to Robolectric, which the build doesn't do
        assertArrayEquals(bytes, activity.getContentResolver().openInputStream(Uri.parse(path)).readAllBytes());

        js.getBase64Data(q("{'callback':32,'imageUri':'" + path + "'}"));
        assertEquals(Base64.getEncoder().encodeToString(bytes), reply(32).getString(0));
    }

    @Test
    @Config(shadows = BaiduAppId.class)
    public void theAppRegistersForPushAtStartAndThePageGetsItsIdAndOpenedNotifications() throws Exception {
        js.setOnNotificationIdReceiveListener(q("{'callback':40}"));
        JSONObject id = reply(40).getJSONObject(0);
        assertEquals("Baidu", id.getString("pushProvider"));
        assertTrue(id.toString(), id.getString("pushDeviceID").endsWith(":app-1"));

        js.setOnNotificationOpenListener(q("{'callback':41}"));
        activity.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(activity.getPackageName())
                .putExtra("method", "onNotificationArrived").putExtra("title", "Lesson")
                .putExtra("description", "Time to learn").putExtra("customContent", q("{'lesson':'7'}")));
        run(50);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        assertEquals(q("{'title':'Lesson','text':'Time to learn','lesson':'7'}"), reply(41).getJSONObject(0).toString());
    }

    @Test
    public void anAlarmIsListedShowsItsNotificationWhenItFiresAndOutlivesARebootUntilRemoved() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        js.createAlarm(q("{'id':'a1','enabled':1,'hour':9,'minute':30,'day':" + tomorrow.get(Calendar.DAY_OF_MONTH)
                + ",'month':" + (tomorrow.get(Calendar.MONTH) + 1) + ",'year':" + tomorrow.get(Calendar.YEAR)
                + ",'title':'Practice','text':'Ten minutes','callback':50}"));
        assertEquals("Practice", reply(50).getJSONObject(0).getJSONObject("a1").getString("title"));
        js.getAllAlarms(q("{'callback':51}"));
        assertEquals("[\"a1\"]", reply(51).getJSONObject(0).names().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm armed = alarms.peekNextScheduledAlarm();
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 30);
        assertEquals(tomorrow.getTimeInMillis() / 60_000, armed.getTriggerAtMs() / 60_000);
        alarms.fireAlarm(armed);
        run(50);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Practice", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ten minutes", shown.extras.getString(Notification.EXTRA_TEXT));

        // a reboot drops what is armed; the app arms it again
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarms.getScheduledAlarms().forEach(alarm -> manager.cancel(alarm.operation));
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        run(50);
        assertEquals(tomorrow.getTimeInMillis() / 60_000, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 60_000);

        js.removeAlarm(q("{'id':'a1','callback':52}"));
        assertEquals("[{}]", reply(52).toString());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void weeklyAlarmsSideBySideOrArmedAgainAreRemovedApart() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        js.createAlarm(q("{'id':'sat','enabled':1,'hour':8,'minute':0,'weekDays':['6'],'callback':56}"));
        answer(56);
        js.createAlarm(q("{'id':'sun','enabled':1,'hour':10,'minute':0,'weekDays':['0'],'callback':57}"));
        answer(57);
        assertEquals(2, alarms.getScheduledAlarms().size());

        // armed again on another day, the earlier day is no longer armed
        js.createAlarm(q("{'id':'sun','enabled':1,'hour':10,'minute':0,'weekDays':['1'],'callback':58}"));
        answer(58);
        assertEquals(2, alarms.getScheduledAlarms().size());

        js.removeAlarm(q("{'id':'sat','callback':59}"));
        answer(59);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void liveSessionsInitializeAndAuthorizeAgainstTheLiveServer() throws Exception {
        URI base = URI.create(activity.getString(com.telvolor.android.livesdk.R.string.sandbox_base_url));
        LiveServer server = LiveServer.start(base.getPort());
        try {
            js.voipInitialize(q("{'resultCallback':60}"));
            assertTrue(reply(60).getJSONObject(0).getBoolean("success"));
            js.voipIsAuthorized(q("{'resultCallback':61}"));
            assertFalse(reply(61).getJSONObject(0).getBoolean("authorized"));
            js.voipAuthorize(q("{'clientId':'client-1','learnerId':'learner-1','hmac':'h','resultCallback':62}"));
            assertTrue(reply(62).getJSONObject(0).getBoolean("success"));
            js.voipIsAuthorized(q("{'resultCallback':63}"));
            assertEquals("learner-1", reply(63).getJSONObject(0).getString("learnerId"));
        } finally {
            js.voipTerminate("{}");
            run(50);
            server.stop();
        }
    }
}
