/*
 * Sets up an SMS-based purchase: the constructor reads an order id, a user name, three phone
 * numbers and a timeout from the params JSON and pushes them into the helper returned by
 * SMSHelper.getInstance. doPayment then hands the inherited purchase callback to that helper to
 * start the purchase, and no UI is shown.
 */
package com.allatra.payments;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.allatra.payments.chinamobile.SMSHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChinaMobilePayment extends BasePayment {

    private String mUserName;

    private SMSHelper mSMSHelper = null;

    public ChinaMobilePayment(Context context, Handler handler, JSONObject params) {
        super(context, handler, params);

        TAG = "China Mobile Payment";
        String targetPhone = "";
        String sourcePhone = "";
        String middlewarePhone = "";
        String timeout = "";

        try {
            mOrderId = params.optString("orderId", "");

            // getJSONObject throws when "User" is missing, which jumps to the empty catch:
            // mOrderId is already set, but mUserName stays null and every phone and timeout string
            // stays empty.
            JSONObject userObj = params.getJSONObject("User");
            mUserName = userObj.optString("Name", "");

            targetPhone = params.optString("targetPhone");
            Log.v("Allatra", "targetPhone: " + targetPhone);

            sourcePhone = params.optString("sourcePhone");
            Log.v("Allatra", "sourcePhone: " + sourcePhone);

            middlewarePhone = params.optString("middlewarePhone");
            Log.v("Allatra", "middlewarePhone: " + middlewarePhone);

            timeout = params.optString("timeout");
            Log.v("Allatra", "timeout:" + timeout);
        } catch (JSONException e) {
        }

        mSMSHelper = SMSHelper.getInstance(mContext);
        mSMSHelper.setUserName(mUserName);
        mSMSHelper.setOrderId(mOrderId);

        // optString returns an empty string for an absent key, so each setter runs only for a
        // supplied value; otherwise the helper keeps whatever it already holds.
        if (!targetPhone.equals("")) {
            mSMSHelper.setTargetPhoneNumber(targetPhone);
        }

        if (!sourcePhone.equals("")) {
            mSMSHelper.setSourcePhoneNumber(sourcePhone);
        }

        if (!middlewarePhone.equals("")) {
            mSMSHelper.setMiddlewarePhoneNumber(middlewarePhone);
        }

        if (!timeout.equals("")) {
            try {
                // A non-numeric timeout such as "30s" throws and is ignored, while "30000" becomes
                // 30000L.
                mSMSHelper.setTimeout(Long.parseLong(timeout));
            } catch (NumberFormatException e) {
            }
        }
    }

    public void showUI(ViewGroup uiContainer, IPaymentResult result) {
    }

    public boolean hasUI() {
        return false;
    }

    public void doPayment() {
        Log.i(TAG, "doPayment");
        mSMSHelper.startPurchase(mPurchaseCallback);
    }
}
