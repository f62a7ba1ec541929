/*
 * Contract each payment method implements: product lookup, purchase, consuming an order and
 * optional UI.
 */
package com.allatra.payments;

import android.view.ViewGroup;

public interface IPayment {
    void getProductInfo();
    void doPayment();
    void consume(String productId, String orderId);

    boolean hasUI();
    void showUI(ViewGroup uiContainer, IPaymentResult paymentResult);
}
