package com.allatra.payments.plasma;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Samsung IAP's payment screen reports it (its RESULT_OBJECT JSON): the purchase id
 * and the store's address where the purchase is verified.
 */
public class PurchaseVO {
    private String mItemId;
    private String mPurchaseId;
    private String mVerifyUrl;

    public PurchaseVO(String jsonString) {
        try {
            JSONObject o = new JSONObject(jsonString);
            mItemId = o.optString("mItemId");
            mPurchaseId = o.optString("mPurchaseId");
            mVerifyUrl = o.optString("mVerifyUrl");
        } catch (JSONException e) {
            // left empty: verification then fails
        }
    }

    public String getItemId() {
        return mItemId;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public String getVerifyUrl() {
        return mVerifyUrl;
    }
}
