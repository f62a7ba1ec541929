package com.allatra.payments.chinamobile;

import android.content.Context;

import com.allatra.payments.IPaymentResult;

import timber.log.Timber;

/**
 * Stand-in for China Mobile's SMS billing: the operator's helper that sends the purchase SMS from
 * the user's number to the billing number and waits, up to the timeout, for the middleware
 * number's confirmation. Billing can't be had here, so it keeps the purchase's settings and
 * refuses every purchase: the purchase is not made.
 */
public class SMSHelper {
    private static SMSHelper INSTANCE;

    private String userName;
    private String orderId;
    private String targetPhoneNumber;
    private String sourcePhoneNumber;
    private String middlewarePhoneNumber;
    private long timeout;

    private SMSHelper() {
    }

    public static synchronized SMSHelper getInstance(Context context) {
        if (INSTANCE == null) INSTANCE = new SMSHelper();
        return INSTANCE;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setTargetPhoneNumber(String number) {
        targetPhoneNumber = number;
    }

    public void setSourcePhoneNumber(String number) {
        sourcePhoneNumber = number;
    }

    public void setMiddlewarePhoneNumber(String number) {
        middlewarePhoneNumber = number;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void startPurchase(IPaymentResult result) {
        Timber.i("SMS purchase of order %s for %s to %s (from %s, middleware %s, timeout %s): refused",
                orderId, userName, targetPhoneNumber, sourcePhoneNumber, middlewarePhoneNumber, timeout);
        result.onPaymentError("China Mobile SMS billing refused the purchase");
    }
}
