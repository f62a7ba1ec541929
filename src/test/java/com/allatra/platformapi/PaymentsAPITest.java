package com.allatra.platformapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.allatra.commons.CommonsTestSupport;
import com.allatra.libqoocotalk.R;
import com.allatra.payments.IPaymentResult;
import com.allatra.payments.SamsungPointPayment;
import com.allatra.payments.standin.BillingServer;
import com.android.vending.billing.IInAppBillingService;
import com.sec.android.iap.IAPConnector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.allatra.commons.CommonsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * javaBridge.purchase/consume/getProductInfo as JavaScript calls them, per vendor, with the stores'
 * stand-ins (installed here where the app would find a store): no vendor makes a purchase.
 * Left out of the test compile (pom testExcludes) until the app start lands.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsAPITest {
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Handler bridgeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };
    private Application app;
    private Activity activity;
    private PaymentsAPI payments;
    private BillingServer server;

    @Before
    public void setUp() throws Exception {
        CommonsTestSupport.startCommons();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        payments = new PaymentsAPI(activity, bridgeHandler);
        server = BillingServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String purchase(int venderId) {
        return "{\"callback\":5,\"orderId\":\"o-1\",\"User\":{\"Name\":\"ann\"},\"PaymentType\":{\"ValidityPeriod\":"
                + "{\"Vendor\":{\"venderId\":" + venderId + ",\"itemId\":\"gems\",\"groupId\":\"g1\",\"price\":\"1.99\","
                + "\"currency\":\"$\",\"itemName\":\"Gems\",\"itemImageUrl\":\"https://example.com/g.png\"}}}}";
    }

    private JSONObject answer(int what) throws Exception {
        await(() -> !messages.isEmpty());
        Message message = messages.remove(0);
        assertEquals(what, message.what);
        JSONObject obj = (JSONObject) message.obj;
        assertEquals("5", obj.getString("callback"));
        return obj.getJSONObject("result");
    }

    private void purchaseRefused(int venderId, String error) throws Exception {
        payments.purchase(purchase(venderId));
        JSONObject result = answer(7001);
        assertFalse(result.getBoolean("success"));
        assertEquals(error, result.getString("error"));
    }

    @Test
    public void venderIdPicksTheVendorAndNoneMakesThePurchase() throws Exception {
        purchaseRefused(2, "Payment failed: AliPay is not available");
        purchaseRefused(13, "China Mobile SMS billing refused the purchase");
        purchaseRefused(103, "Purchase failed (test vendor)");
        purchaseRefused(104, "Purchase not made: no store grants purchases in this build (test vendor)");
        purchaseRefused(99, "Unknown payment vendor");
        purchaseRefused(10, "Problem setting up in-app billing: public key not found");
    }

    @Test
    public void googlePlayConsumeAsksTheStoreWhichOwnsNothing() throws Exception {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(store, new IInAppBillingService.StandIn());

        payments.consume("{\"callback\":5,\"venderId\":10,\"purchaseType\":\"inapp\","
                + "\"purchaseInfo\":\"{\\\"orderId\\\":\\\"o-1\\\",\\\"productId\\\":\\\"gems\\\",\\\"purchaseToken\\\":\\\"t\\\"}\"}");
        JSONObject result = answer(7002);
        assertFalse(result.getBoolean("success"));
        assertEquals("gems", result.getString("itemId"));

        payments.getProductInfo("{\"callback\":5,\"venderId\":10,\"infoItems\":[\"gems\"]}");
        assertEquals("Problem setting up in-app billing: public key not found", answer(7002).getString("error"));
    }

    @Test
    public void samsungProductInfoListsWhatTheStoreSellsWhichIsNothing() throws Exception {
        PackageInfo iap = new PackageInfo();
        iap.packageName = "com.sec.android.iap";
        shadowOf(app.getPackageManager()).installPackage(iap);
        ComponentName service = new ComponentName("com.sec.android.iap", "com.sec.android.iap.service.IAPService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.sec.android.iap.service.iapService"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IAPConnector.StandIn());

        payments.getProductInfo("{\"callback\":5,\"venderId\":7,\"groupId\":\"g1\",\"itemId\":\"gems\",\"infoItems\":[\"gems\"]}");
        JSONObject result = answer(7002);
        assertEquals(0, result.getJSONArray("items").length());

        payments.consume("{\"callback\":5,\"venderId\":7,\"purchaseType\":\"inapp\",\"purchaseInfo\":\"{}\"}");
        assertFalse(answer(7002).getBoolean("success"));
    }

    @Test
    public void linePayAsksTheApiHostWhichRefusesAndWithoutLineTheUserMayCancel() throws Exception {
        payments.purchase(purchase(14));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("cancelled", answer(7001).getString("status"));

        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = 230;
        shadowOf(app.getPackageManager()).installPackage(line);
        int hostKey = app.getResources().getIdentifier("location_api_host_key", "string", app.getPackageName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(hostKey), server.url()).commit();
        payments.purchase(purchase(14));
        assertEquals("LINE Pay error", answer(7001).getString("error"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment refused: LINE Pay is not available (order o-1)", shadowOf(shown).getMessage().toString());
    }

    @Test
    public void samsungPointsPostsToItsAddressWhichRefuses() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.samsung_point_url_key), server.url() + "/SamsungAPI/AuthPayment").commit();
        List<String> errors = new CopyOnWriteArrayList<>();
        SamsungPointPayment payment = new SamsungPointPayment(activity, bridgeHandler, new JSONObject(purchase(7)));
        FrameLayout panel = new FrameLayout(activity);
        payment.showUI(panel, new IPaymentResult() {
            public void onPaymentSucceeded() { errors.add("paid"); }
            public void onPaymentError(String message) { errors.add(message); }
            public void onPaymentCancelled() { errors.add("cancelled"); }
            public void onPaymentPostponed() { errors.add("postponed"); }
        });
        ((EditText) panel.findViewById(R.id.editTextUserName)).setText("ann");
        ((EditText) panel.findViewById(R.id.editTextPassword)).setText("secret");
        panel.findViewById(R.id.buttonSubmit).performClick();
        await(() -> !errors.isEmpty());
        assertEquals("SamsungPoint err=99", errors.get(0));
    }
}
