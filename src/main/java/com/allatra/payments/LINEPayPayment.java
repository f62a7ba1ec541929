/*
 * Pays through an external pay app. doPayment checks that the app is installed at a supported
 * version; if it is, it shows a progress dialog and asks the server for a payment request, and if
 * not, it offers a store link or cancellation. mResultListener parses the server's JSON and either
 * opens the returned app URL or reports an error. mProgress holds the progress dialog, which the
 * listener closes when it pays or reports an error.
 */
package com.allatra.payments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.allatra.helper.Utils;
import com.allatra.payments.line.LINEPayHelper;
import com.allatra.service.Settings;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LINEPayPayment extends BasePayment {

    /**
     * Minimum versionCode of the pay app: 229 fails the check and 230 passes.
     */
    int linePaySupportedVersion = 230;
    private ProgressDialog mProgress = null;
    String mDomain = "api-pay.line.me";

    public LINEPayPayment(Context context, Handler handler, JSONObject params) {
        super(context, handler, params);
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void showUI(ViewGroup uiContainer, IPaymentResult result) {
    }

    @Override
    public void doPayment() {
        Log.i(TAG, "doPayment");
        if(isLinePayInstalled()) {
            mProgress = showProgress(mContext, null, "launching LINE Pay", false, true);
            request();
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle("LINE Pay")
                    .setMessage("LINE Pay app needed")
                    .setCancelable(false)

                    .setPositiveButton("Install LINE Pay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Choosing install opens the store page and reports the payment as
                            // postponed, not cancelled.
                            launchUri("market://details?id=jp.naver.line.android");
                            mPurchaseCallback.onPaymentPostponed();
                        }
                    })

                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mPurchaseCallback.onPaymentCancelled();
                        }
                    })
                    .show();
        }
    }

    // call Allatra Server LINEPayAPI
    public void request() {
        try {
            // A "$" currency is sent as "USD" and any other value is sent unchanged. Image URL,
            // name, price and API host are URL-encoded as UTF-8, while currency and orderId are
            // appended as they are.
            String currency = mParams.mCurrency;
            if(mParams.mCurrency.equals("$")) currency = "USD";

            String apiHost = Settings.getAPIHost(mContext);
            Log.d("LINEPAY", "apiHost: " + apiHost);

            LINEPayHelper.request(
                    apiHost + "/main/line/request.jsp" +
                            "?productImageUrl=" + URLEncoder.encode(mParams.mItemImageUrl, "UTF-8") +
                            "&productName=" + URLEncoder.encode(mParams.mItemName, "UTF-8") +
                            "&amount=" + URLEncoder.encode(mParams.mPrice, "UTF-8") +
                            "&currency=" + currency +
                            "&orderId=" + mOrderId +
                            "&apiHost=" + URLEncoder.encode(apiHost, "UTF-8")
                    , mResultListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called once the server returns a payment URL: closes the progress dialog and opens the URL
     * in whatever app handles it.
     */
    public void pay(String url) {
        closeProgress();
        launchUri(url);
    }

    private boolean isLinePayInstalled() {
        final String PACKAGE_NAME = "jp.naver.line.android";

        boolean installed = false;

        // getPackageInfo throws when the app is absent, and the catch turns that into false.
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            int version = packageInfo.versionCode;
            if(version >= linePaySupportedVersion) {
                installed = true;
            }
        } catch (Exception e) {
            // ignore
        }

        return installed;
    }

    //Listener
    public Utils.NetworkResultListener mResultListener = new Utils.NetworkResultListener() {

        @Override
        public void onDataLoaded(Context context, String jsonStr) {
            JSONObject json = null;
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json == null) {
                closeProgress();

                mPurchaseCallback.onPaymentError("LINE Pay error");

                return;
            }
            Log.d("LINEPayAPI",json.toString());
            try {
                // "0000" is the only success code, and the URL is read from info.paymentUrl.app.
                // Any other code shows returnMessage in a dialog and reports a generic error.
                if (json.getString("returnCode").equals("0000")) {
                    JSONObject jItem = json.getJSONObject("info").getJSONObject("paymentUrl");
                    if(jItem != null) {
                        String appUrl = jItem.getString("app");
                        pay(appUrl);
                    }

                } else {
                    String returnMsg = json.getString("returnMessage");
                    closeProgress();
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setTitle("Error");
                    alert.setMessage(returnMsg);
                    AlertDialog dialog = alert.create();
                    dialog.show();

                    mPurchaseCallback.onPaymentError("LINE Pay error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int responseCode, long contentLength) {
            closeProgress();

            mPurchaseCallback.onPaymentError("LINE Pay error");
        }

        @Override
        public void onProgressChanged(int progress) {
        }
    };


    /**
     * Builds and shows a progress dialog with the given title, message and indeterminate flag.
     */
    public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(false);
        dialog.show();

        return dialog;
    }
    /**
     * Clearing mProgress makes repeated calls do nothing, and a failing dismiss is only printed.
     */
    void closeProgress() {
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the URI with ACTION_VIEW; if no activity can handle it, the exception is printed and
     * nothing is reported to the callback.
     */
    private void launchUri(String uriStr) {
        try {
            Uri uri = Uri.parse(uriStr);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
            mContext.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
