package com.allatra.payments;

/**
 * Outcome of a purchase, reported once by the vendor that ran it.
 */
public interface IPaymentResult {
    void onPaymentSucceeded();

    void onPaymentError(String message);

    void onPaymentCancelled();

    /**
     * The purchase can't finish now, e.g. the vendor's app has to be installed first.
     */
    void onPaymentPostponed();
}
