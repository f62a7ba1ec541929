package com.allatra.payments.plasma;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item as Samsung IAP lists it (one JSON entry of getItemList's RESULT_LIST).
 */
public class ItemVO {
    private final String mItemId;
    private final String mItemPriceString;

    public ItemVO(String jsonString) throws JSONException {
        JSONObject o = new JSONObject(jsonString);
        mItemId = o.optString("mItemId");
        mItemPriceString = o.optString("mItemPriceString");
    }

    public String getItemId() {
        return mItemId;
    }

    /**
     * The price with its currency, as the store formats it.
     */
    public String getItemPriceString() {
        return mItemPriceString;
    }
}
