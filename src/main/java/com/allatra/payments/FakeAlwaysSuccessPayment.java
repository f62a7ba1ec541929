package com.allatra.payments;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Test vendor 104, meant to let the web app try its success path without a store. A purchase check
 * stays in force in this build: nothing grants a purchase without a store, so this vendor answers
 * like the others, with the purchase not made.
 */
public class FakeAlwaysSuccessPayment extends BasePayment {

    public FakeAlwaysSuccessPayment(Context context, Handler handler, JSONObject params) {
        super(context, handler, params);
        TAG = "Fake Always Success Payment";
    }

    @Override
    public void doPayment() {
        mPurchaseCallback.onPaymentError("Purchase not made: no store grants purchases in this build (test vendor)");
    }
}
