package com.allatra.payments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Base of the payment vendors, and the answer for a vendor the app doesn't know: it sells nothing.
 * <p>
 * It reads the product JSON that JavaScript hands to javaBridge.purchase, consume and
 * getProductInfo. A vendor's own values (itemId, groupId, price, currency, itemName,
 * itemImageUrl) are looked up first in the purchase's PaymentType.ValidityPeriod.Vendor, then in
 * ValidityPeriod, PaymentType and the top level; orderId, callback and infoItems (the product ids
 * to ask prices for) are top-level keys.
 * <p>
 * Outcomes go to the bridge handler as messages 7001 (purchase) and 7002 (product info and
 * consume), each holding {"callback": the JSON's callback id, "result": {...}}, which the handler
 * hands to JavaScript as NativeBridge.resultForCallback(callback, [result]). A purchase result is
 * {"success", "status": "succeeded" | "error" | "cancelled" | "postponed", "error", "orderId",
 * "itemId", "token"}; a product info result {"success", "items": [{"formattedPrice",
 * "productId"}], "error"}; a consume result {"success", ...} as the vendor fills it.
 */
public class BasePayment implements IPayment {
    protected static final int PURCHASE_RESULT = 7001;
    protected static final int INFO_RESULT = 7002;

    protected String TAG = "Payment";

    protected Context mContext;
    protected Handler mHandler;
    protected Params mParams;
    protected String mItemId;
    protected String mGroupId;
    protected String mOrderId;
    /**
     * The product ids whose prices are asked for; null when the JSON names none.
     */
    protected List<String> mInfoItems;
    /**
     * Set by a vendor whose store hands back a token for a purchase; sent with the purchase result.
     */
    protected String transactionToken;

    protected IPaymentResult mPurchaseCallback = new PurchaseResult();
    protected InfoResult mInfoCallback = new InfoResult();

    private final String mCallback;
    private final List<JSONObject> mSources = new ArrayList<>();

    /**
     * The product as JavaScript describes it; a value it doesn't give is null.
     */
    public static class Params {
        public String mItemId;
        public String mCurrency;
        public String mPrice;
        public String mItemName;
        public String mItemImageUrl;
    }

    public BasePayment(Context context, Handler handler, JSONObject params) {
        mContext = context;
        mHandler = handler;
        mCallback = params.optString("callback");

        JSONObject paymentType = params.optJSONObject("PaymentType");
        JSONObject validityPeriod = paymentType == null ? null : paymentType.optJSONObject("ValidityPeriod");
        JSONObject vendor = validityPeriod == null ? null : validityPeriod.optJSONObject("Vendor");
        for (JSONObject source : new JSONObject[]{vendor, validityPeriod, paymentType, params}) {
            if (source != null) mSources.add(source);
        }

        mParams = new Params();
        mParams.mItemId = find("itemId");
        mParams.mCurrency = find("currency");
        mParams.mPrice = find("price");
        mParams.mItemName = find("itemName");
        mParams.mItemImageUrl = find("itemImageUrl");

        // "-1" stands for "none", as the vendors check it.
        mItemId = mParams.mItemId != null ? mParams.mItemId : "-1";
        String groupId = find("groupId");
        mGroupId = groupId != null ? groupId : "-1";
        mOrderId = params.optString("orderId", "");

        JSONArray infoItems = params.optJSONArray("infoItems");
        if (infoItems != null) {
            mInfoItems = new ArrayList<>();
            for (int i = 0; i < infoItems.length(); i++) {
                mInfoItems.add(infoItems.optString(i));
            }
        }
    }

    private String find(String key) {
        for (JSONObject source : mSources) {
            if (source.has(key) && !source.isNull(key)) return source.optString(key);
        }
        return null;
    }

    @Override
    public void getProductInfo() {
        mInfoCallback.onInfoError("No product info from this payment vendor");
    }

    @Override
    public void doPayment() {
        mPurchaseCallback.onPaymentError("Unknown payment vendor");
    }

    @Override
    public void consume(String productId, String orderId) {
        try {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("error", "Nothing to consume at this payment vendor");
            reportResult(INFO_RESULT, result);
        } catch (JSONException e) {
            Timber.e(e, "consume result");
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void showUI(ViewGroup uiContainer, IPaymentResult paymentResult) {
    }

    /**
     * Sends the result to the bridge handler for the JSON's callback.
     */
    protected void reportResult(int what, JSONObject result) {
        try {
            JSONObject message = new JSONObject();
            message.put("callback", mCallback);
            message.put("result", result);
            Timber.d("%s result %s: %s", TAG, what, message);
            mHandler.obtainMessage(what, message).sendToTarget();
        } catch (JSONException e) {
            Timber.e(e, "%s result", TAG);
        }
    }

    private void reportPurchase(String status, String error) {
        try {
            JSONObject result = new JSONObject();
            result.put("success", "succeeded".equals(status));
            result.put("status", status);
            result.put("error", error);
            result.put("orderId", mOrderId);
            result.put("itemId", mItemId);
            result.put("token", transactionToken);
            reportResult(PURCHASE_RESULT, result);
        } catch (JSONException e) {
            Timber.e(e, "%s purchase result", TAG);
        }
    }

    private class PurchaseResult implements IPaymentResult {
        @Override
        public void onPaymentSucceeded() {
            reportPurchase("succeeded", null);
        }

        @Override
        public void onPaymentError(String message) {
            reportPurchase("error", message);
        }

        @Override
        public void onPaymentCancelled() {
            reportPurchase("cancelled", null);
        }

        @Override
        public void onPaymentPostponed() {
            reportPurchase("postponed", null);
        }
    }

    /**
     * Outcome of a product info query: the products with their prices, or an error.
     */
    public class InfoResult {
        public void onInfoSucceeded(ArrayList<Bundle> items) {
            try {
                JSONArray list = new JSONArray();
                for (Bundle item : items) {
                    JSONObject product = new JSONObject();
                    product.put("formattedPrice", item.getString("formattedPrice"));
                    product.put("productId", item.getString("productId"));
                    list.put(product);
                }
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("items", list);
                reportResult(INFO_RESULT, result);
            } catch (JSONException e) {
                Timber.e(e, "%s info result", TAG);
            }
        }

        public void onInfoError(String message) {
            try {
                JSONObject result = new JSONObject();
                result.put("success", false);
                result.put("error", message);
                reportResult(INFO_RESULT, result);
            } catch (JSONException e) {
                Timber.e(e, "%s info result", TAG);
            }
        }
    }
}
