package com.allatra.payments;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The vendors that need no app, built and called as PaymentsAPI does, answering through the bridge
 * handler: none of them makes a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentVendorsTest {
    /** A purchase as JavaScript sends it: the vendor's own ids sit in PaymentType.ValidityPeriod.Vendor. */
    private static final String PURCHASE = "{\"callback\":5,\"orderId\":\"o-1\",\"User\":{\"Name\":\"ann\"},"
            + "\"targetPhone\":\"10658\",\"timeout\":\"100\",\"itemId\":\"top\","
            + "\"PaymentType\":{\"ValidityPeriod\":{\"Vendor\":{\"venderId\":%d,\"itemId\":\"gems\"}}}}";

    private final List<Message> messages = new ArrayList<>();
    private final Handler bridgeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    private JSONObject answer(int what) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        Message message = messages.remove(0);
        assertEquals(what, message.what);
        JSONObject obj = (JSONObject) message.obj;
        assertEquals("5", obj.getString("callback"));
        return obj.getJSONObject("result");
    }

    private JSONObject purchase(IPayment payment) throws Exception {
        payment.doPayment();
        JSONObject result = answer(7001);
        assertFalse(result.getBoolean("success"));
        assertEquals("error", result.getString("status"));
        assertEquals("o-1", result.getString("orderId"));
        return result;
    }

    private static JSONObject json(int venderId) throws Exception {
        return new JSONObject(String.format(PURCHASE, venderId));
    }

    @Test
    public void unknownVendorRefusesPurchaseInfoAndConsume() throws Exception {
        BasePayment payment = new BasePayment(RuntimeEnvironment.getApplication(), bridgeHandler, json(99));
        // The Vendor block's itemId wins over the top level's.
        assertEquals("gems", purchase(payment).getString("itemId"));

        payment.getProductInfo();
        JSONObject info = answer(7002);
        assertFalse(info.getBoolean("success"));
        assertEquals("No product info from this payment vendor", info.getString("error"));

        payment.consume("inapp", "{}");
        assertFalse(answer(7002).getBoolean("success"));
    }

    @Test
    public void bothTestVendorsRefuseThePurchase() throws Exception {
        purchase(new FakeAlwaysFailPayment(RuntimeEnvironment.getApplication(), bridgeHandler, json(103)));
        JSONObject result = purchase(new FakeAlwaysSuccessPayment(RuntimeEnvironment.getApplication(), bridgeHandler, json(104)));
        assertEquals("Purchase not made: no store grants purchases in this build (test vendor)", result.getString("error"));
    }

    @Test
    public void chinaMobileSmsBillingRefusesThePurchase() throws Exception {
        JSONObject result = purchase(new ChinaMobilePayment(RuntimeEnvironment.getApplication(), bridgeHandler, json(13)));
        assertEquals("China Mobile SMS billing refused the purchase", result.getString("error"));
    }
}
