package com.allatra.payments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.allatra.libqoocotalk.R;
import com.allatra.platformapi.PaymentsAPI;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * AliPay: the order is handed to the AliPay SDK, which shows AliPay to the user and answers with a
 * resultStatus: 9000 paid, 8000 still being processed, 6001 cancelled by the user, anything else
 * failed. AliPay tells the shop's server of the payment at PaymentsAPI.NOTIFY_URL.
 */
public class AliPayPayment extends BasePayment {

    public AliPayPayment(Context context, Handler handler, JSONObject params) {
        super(context, handler, params);
        TAG = "AliPay Payment";
    }

    @Override
    public void doPayment() {
        final String orderInfo = getOrderInfo();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // PayTask.pay blocks until the user is done, so it runs off the main thread.
        new Thread(() -> {
            String result = new PayTask((Activity) mContext).pay(orderInfo, true);
            Timber.d("%s: %s", TAG, result);
            mainHandler.post(() -> onPayResult(result));
        }, "alipay").start();
    }

    private void onPayResult(String result) {
        String status = field(result, "resultStatus");
        if ("9000".equals(status)) {
            mPurchaseCallback.onPaymentSucceeded();
        } else if ("8000".equals(status)) {
            mPurchaseCallback.onPaymentPostponed();
        } else if ("6001".equals(status)) {
            mPurchaseCallback.onPaymentCancelled();
        } else {
            mPurchaseCallback.onPaymentError(field(result, "memo"));
        }
    }

    /**
     * The order in the SDK's key="value" form, from the product and the merchant settings.
     */
    private String getOrderInfo() {
        return "partner=\"" + mContext.getString(R.string.alipay_partner) + "\""
                + "&seller_id=\"" + mContext.getString(R.string.alipay_seller) + "\""
                + "&out_trade_no=\"" + mOrderId + "\""
                + "&subject=\"" + mParams.mItemName + "\""
                + "&body=\"" + mParams.mItemName + "\""
                + "&total_fee=\"" + mParams.mPrice + "\""
                + "&notify_url=\"" + PaymentsAPI.NOTIFY_URL + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\"";
    }

    private static String field(String result, String name) {
        Matcher m = Pattern.compile(name + "=\\{([^}]*)\\}").matcher(result);
        return m.find() ? m.group(1) : "";
    }
}
