package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the AliPay SDK's payment call, which hands an order to the AliPay app or page and
 * blocks until the user is done. AliPay can't be had here: every order is answered unpaid, with
 * the SDK's result format and its "order payment failed" status 4000.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Blocks like the SDK (call it off the main thread) and returns
     * resultStatus={..};memo={..};result={..}.
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={4000};memo={Payment failed: AliPay is not available};result={}";
    }
}
