/*
 * Connects the shared payment interface to in-app billing through IabHelper. getProductInfo sets
 * up a helper, queries the inventory and returns a price and product id for each requested SKU to
 * mInfoCallback. doPayment does not buy anything here: it registers a result handler with the
 * hosting activity's helper and starts GooglePlayPaymentActivity, and the result Intent that
 * handler receives as a Message is mapped onto mPurchaseCallback. consume sets up a fresh helper
 * and reports through reportResult, and mHelper is replaced on each getProductInfo or consume
 * call.
 */
package com.allatra.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.allatra.activityhelper.IDrawingActivity;
import com.allatra.payments.googleplay.IabHelper;
import com.allatra.payments.googleplay.IabResult;
import com.allatra.payments.googleplay.Inventory;
import com.allatra.payments.googleplay.Purchase;
import com.allatra.payments.googleplay.SkuDetails;
import com.allatra.service.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GooglePlayPayment extends BasePayment {

    private String base64EncodedPublicKey;
    private Handler mResultHandler;
    private IabHelper mHelper;

    /**
     * Config key passed to Settings.getAppConfigValue to read the public key used to verify
     * signatures.
     */
    private static String GOOGLE_PLAY_BILLING_KEY = "google_play_billing_key";

    public GooglePlayPayment(Context context, Handler handler, JSONObject params) {
        super(context, handler, params);

        TAG = "Google Play Payments";

        mItemId = mParams.mItemId;
        // May be null or empty; getProductInfo and doPayment check for that and report an error
        // instead of starting billing.
        base64EncodedPublicKey = Settings.getAppConfigValue(mContext, GOOGLE_PLAY_BILLING_KEY);
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void showUI(ViewGroup uiContainer, IPaymentResult result) {
    }

    @Override
    public void getProductInfo() {
        Timber.i("getProductInfo");

        if (base64EncodedPublicKey == null || base64EncodedPublicKey.equals("")) {
            mInfoCallback.onInfoError("Problem setting up in-app billing: public key not found");
            return;
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                mInfoCallback.onInfoError("Problem setting up in-app billing: " + result);
                return;
            }

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            Timber.d(TAG, "Setup successful. Querying inventory.");
            try {
                List<String> additionalSkuList = null;
                // With an explicit mInfoItems list every id in it is queried; otherwise only the
                // single mItemId is. The same list is passed for both SKU arguments.
                if (mInfoItems != null) {
                    additionalSkuList = new ArrayList<String>(mInfoItems);
                } else {
                    additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add(mItemId);
                }
                mHelper.queryInventoryAsync(true, additionalSkuList, additionalSkuList, (IabHelper.QueryInventoryFinishedListener) (IabResult result1, Inventory inventory) -> onQueryInventoryFinished(result1, inventory));
            } catch (IabHelper.IabAsyncInProgressException e) {
                Timber.e(e, "Error querying inventory. Another async operation in progress.");
            }
        });
    }

    private void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Timber.d("Query inventory finished %s. %s: %s", result.isSuccess(), result.getMessage(), result.getResponse());

        if (result.isFailure()) {
            mInfoCallback.onInfoError("Failed to query inventory: " + result);
            return;
        }

        // Only ids from mInfoItems are reported, and ids without SkuDetails are skipped: with
        // mInfoItems ["a", "b"] and details only for "a", one Bundle is sent, and when mInfoItems
        // is null the list is empty even though mItemId was queried.
        ArrayList<Bundle> objs = new ArrayList<Bundle>();
        if (mInfoItems != null) {
            for (String sku : mInfoItems) {
                SkuDetails detail = inventory.getSkuDetails(sku);
                if (detail != null) {
                    Bundle o = new Bundle();
                    o.putString("formattedPrice", detail.getPrice());
                    o.putString("productId", detail.getSku());
                    objs.add(o);
                }
            }
        }

        mInfoCallback.onInfoSucceeded(objs);
    }

    @Override
    public void doPayment() {

        if (base64EncodedPublicKey == null || base64EncodedPublicKey.equals("")) {
            mPurchaseCallback.onPaymentError("Problem setting up in-app billing: public key not found");
            return;
        }

        ((IDrawingActivity) mContext).getActivityHelper().registerResultHandler(getResultHandler());
        Intent intent = new Intent(mContext, GooglePlayPaymentActivity.class);
        intent.putExtra("sku", mItemId);
        intent.putExtra("orderId", mOrderId);
        intent.putExtra("base64EncodedPublicKey", base64EncodedPublicKey);
        ((Activity) mContext).startActivityForResult(intent, 10001);
    }

    /**
     * Consumes a Purchase rebuilt from sku and orderId with an empty third argument, on a newly
     * set up helper. The outcome goes to reportResult with code 7002 as JSON holding success,
     * orderId, itemId and token.
     */
    public void consume(String sku, String orderId) {

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                mInfoCallback.onInfoError("Problem setting up in-app billing: " + result);
                return;
            }

            try {
                final Purchase purchase = new Purchase(sku, orderId, "");
                mHelper.consumeAsync(purchase, (Purchase purchase1, IabResult result1) -> onConsumeFinished(purchase1, result1));
            } catch (IabHelper.IabAsyncInProgressException e) {
                Timber.e(e, "Error consuming purchase.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    // Called when consumption is complete
    private void onConsumeFinished(Purchase purchase, IabResult result) {
        Timber.d("Consuming item finished %s. %s: %s", result.isSuccess(), result.getMessage(), result.getResponse());

        try {
            // These values come from the Purchase handed to this callback, not from consume's
            // arguments.
            JSONObject ret = new JSONObject();

            ret.put("success", result.isSuccess());
            ret.put("orderId", purchase.getOrderId());
            ret.put("itemId", purchase.getSku());
            ret.put("token", purchase.getToken());

            reportResult(7002, ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created once and reused for every later doPayment. errorCode defaults to 1 when the extra is
     * missing, so such an Intent counts as an error. 0 means success, and -1005, which the
     * activity can forward from a billing response on failure, counts as a cancellation.
     */
    private Handler getResultHandler() {
        if (mResultHandler == null) {
            mResultHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Intent intent = (Intent) msg.obj;

                    int errorCode = intent.getIntExtra("errorCode", 1);

                    String result = intent.getStringExtra("result");
                    // Overwritten on every result. It is null for subscriptions and failures,
                    // because the activity adds "token" only after a successful consume.
                    transactionToken = intent.getStringExtra("token");
                    if (errorCode == 0) {
                        mPurchaseCallback.onPaymentSucceeded();
                    } else if (errorCode == -1005) {
                        mPurchaseCallback.onPaymentCancelled();
                    } else {
                        mPurchaseCallback.onPaymentError(result);
                    }
                }
            };
        }

        return mResultHandler;
    }
}
