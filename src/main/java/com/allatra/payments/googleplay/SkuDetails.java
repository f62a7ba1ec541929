package com.allatra.payments.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it (one entry of getSkuDetails' DETAILS_LIST).
 */
public class SkuDetails {
    private final String mItemType;
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * The formatted price, with its currency, e.g. "$0.99".
     */
    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + mItemType + "):" + mSku + " " + mPrice;
    }
}
