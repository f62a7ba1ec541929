package com.allatra.payments;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Test vendor 103: every purchase fails, so the web app's failure path can be tried.
 */
public class FakeAlwaysFailPayment extends BasePayment {

    public FakeAlwaysFailPayment(Context context, Handler handler, JSONObject params) {
        super(context, handler, params);
        TAG = "Fake Always Fail Payment";
    }

    @Override
    public void doPayment() {
        mPurchaseCallback.onPaymentError("Purchase failed (test vendor)");
    }
}
