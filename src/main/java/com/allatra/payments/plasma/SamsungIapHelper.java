package com.allatra.payments.plasma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.allatra.libqoocotalk.R;
import com.sec.android.iap.IAPConnector;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Samsung In-App Purchase 2 through the Samsung IAP app: its account check and payment screens
 * (started for a result, which the caller hands back to its own handler) and its IAP service
 * (bound here for set-up and the item list). A purchase counts only once the store's verify
 * address confirms it.
 */
public class SamsungIapHelper {
    private static final String IAP_PACKAGE_NAME = "com.sec.android.iap";
    private static final String IAP_SERVICE_ACTION = "com.sec.android.iap.service.iapService";
    private static final String ACCOUNT_ACTIVITY = "com.sec.android.iap.activity.AccountActivity";
    private static final String PAYMENT_ACTIVITY = "com.sec.android.iap.activity.PaymentMethodListActivity";
    /**
     * Request code of the account check; the caller's result handler expects it.
     */
    private static final int REQUEST_CODE_IS_ACCOUNT_CERTIFICATION = 2;
    private static final int IAP_ERROR_NONE = 0;
    private static final int IAP_RESPONSE_RESULT_OK = 0;
    private static final int IAP_RESPONSE_RESULT_UNAVAILABLE = 2;

    public interface OnInitIapListener {
        void onSucceedInitIap();
    }

    public interface OnGetItemListListener {
        void onSucceedGetItemList(ArrayList<ItemVO> itemList);
    }

    public interface OnPurchaseListener {
        void onPurchaseFinished(boolean success);
    }

    public interface OnIapBindListener {
        /**
         * @param result 0 when the service is bound
         */
        void onBindIapFinished(int result);
    }

    private static SamsungIapHelper INSTANCE;

    private final Context mContext;
    private final int mMode;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IAPConnector mIapConnector;
    private ServiceConnection mServiceConn;
    private ProgressDialog mProgressDialog;
    private OnInitIapListener mOnInitIapListener;
    private OnGetItemListListener mOnGetItemListListener;
    private OnPurchaseListener mOnPurchaseListener;

    private SamsungIapHelper(Context context, int mode) {
        mContext = context.getApplicationContext();
        mMode = mode;
    }

    /**
     * @param mode 0 for real purchases, 1 for the store's test mode that always succeeds, -1 for
     *             its test mode that always fails
     */
    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (INSTANCE == null || INSTANCE.mMode != mode) INSTANCE = new SamsungIapHelper(context, mode);
        return INSTANCE;
    }

    public void setOnInitIapListener(OnInitIapListener listener) {
        mOnInitIapListener = listener;
    }

    public void setOnGetItemListListener(OnGetItemListListener listener) {
        mOnGetItemListListener = listener;
    }

    public void setOnPurchaseListener(OnPurchaseListener listener) {
        mOnPurchaseListener = listener;
    }

    public boolean isInstalledIapPackage(Context context) {
        try {
            context.getPackageManager().getApplicationInfo(IAP_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the installed IAP app offers the IAP service this helper binds.
     */
    public boolean isValidIapPackage(Context context) {
        return !context.getPackageManager().queryIntentServices(iapServiceIntent(), 0).isEmpty();
    }

    /**
     * Offers to open the IAP app's page in Samsung Apps.
     */
    public void installIapPackage(final Activity activity) {
        showIapDialog(activity, activity.getString(R.string.samsung_iap_title),
                activity.getString(R.string.samsung_iap_install), true, () -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + IAP_PACKAGE_NAME));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Timber.e(e, "Samsung Apps not available");
                    }
                });
    }

    /**
     * Starts the IAP app's Samsung account check; its result comes back with request code 2.
     */
    public void startAccountActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(IAP_PACKAGE_NAME, ACCOUNT_ACTIVITY));
        activity.startActivityForResult(intent, REQUEST_CODE_IS_ACCOUNT_CERTIFICATION);
    }

    public void bindIapService(final OnIapBindListener listener) {
        if (mIapConnector != null) {
            listener.onBindIapFinished(IAP_RESPONSE_RESULT_OK);
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mIapConnector = IAPConnector.Stub.asInterface(service);
                listener.onBindIapFinished(IAP_RESPONSE_RESULT_OK);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mIapConnector = null;
            }
        };
        if (!mContext.bindService(iapServiceIntent(), mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onBindIapFinished(IAP_RESPONSE_RESULT_UNAVAILABLE);
        }
    }

    /**
     * Initialises the IAP service on a background thread; on success the init listener is called.
     */
    public void safeInitIap(final Activity activity) {
        new Thread(() -> {
            String error;
            try {
                Bundle result = mIapConnector.init(mMode);
                error = result.getInt("STATUS_CODE", 1) == IAP_ERROR_NONE ? null : result.getString("ERROR_STRING");
            } catch (RemoteException e) {
                error = e.toString();
            }
            final String finalError = error;
            mMainHandler.post(() -> {
                if (finalError == null) {
                    if (mOnInitIapListener != null) mOnInitIapListener.onSucceedInitIap();
                } else {
                    dismissProgressDialog();
                    showIapDialog(activity, activity.getString(R.string.samsung_iap_title), finalError, true, null);
                }
            });
        }, "samsung-iap-init").start();
    }

    /**
     * Fetches the group's items (positions start..end of the given type) on a background thread.
     */
    public void safeGetItemList(final Activity activity, final String groupId, final int start, final int end,
                                final String itemType) {
        new Thread(() -> {
            ArrayList<ItemVO> items = new ArrayList<>();
            String error = null;
            try {
                Bundle result = mIapConnector.getItemList(mMode, mContext.getPackageName(), groupId, start, end, itemType);
                if (result.getInt("STATUS_CODE", 1) != IAP_ERROR_NONE) {
                    error = result.getString("ERROR_STRING");
                } else {
                    ArrayList<String> list = result.getStringArrayList("RESULT_LIST");
                    if (list != null) {
                        for (String json : list) items.add(new ItemVO(json));
                    }
                }
            } catch (RemoteException | JSONException e) {
                error = e.toString();
            }
            final String finalError = error;
            mMainHandler.post(() -> {
                if (finalError == null) {
                    if (mOnGetItemListListener != null) mOnGetItemListListener.onSucceedGetItemList(items);
                } else {
                    dismissProgressDialog();
                    showIapDialog(activity, activity.getString(R.string.samsung_iap_title), finalError, true, null);
                }
            });
        }, "samsung-iap-items").start();
    }

    /**
     * Starts the IAP app's payment screen for the item; its result comes back with requestCode.
     */
    public void startPurchase(Activity activity, int requestCode, String groupId, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString("THIRD_PARTY_NAME", mContext.getPackageName());
        bundle.putString("ITEM_GROUP_ID", groupId);
        bundle.putString("ITEM_ID", itemId);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(IAP_PACKAGE_NAME, PAYMENT_ACTIVITY));
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks the store's verify address whether the purchase is real, on a background thread, and
     * tells the purchase listener.
     */
    public void verifyPurchaseResult(Activity activity, final PurchaseVO purchaseVO) {
        showProgressDialog(activity);
        new Thread(() -> {
            boolean verified = false;
            try {
                URL url = new URL(purchaseVO.getVerifyUrl() + "&purchaseID=" + purchaseVO.getPurchaseId());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) body.append(line);
                }
                JSONObject reply = new JSONObject(body.toString());
                verified = "true".equalsIgnoreCase(reply.optString("status"))
                        && purchaseVO.getItemId() != null && purchaseVO.getItemId().equals(reply.optString("itemId"));
            } catch (Exception e) {
                Timber.e(e, "Samsung purchase not verified");
            }
            final boolean success = verified;
            mMainHandler.post(() -> {
                dismissProgressDialog();
                if (mOnPurchaseListener != null) mOnPurchaseListener.onPurchaseFinished(success);
            });
        }, "samsung-iap-verify").start();
    }

    /**
     * An OK dialog; onOk, when given, runs when the user presses OK.
     *
     * @param cancelable whether the user may also close it with Back
     */
    public void showIapDialog(Activity activity, String title, String message, boolean cancelable, final Runnable onOk) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (onOk != null) onOk.run();
                })
                .show();
    }

    public void showProgressDialog(Context context) {
        dismissProgressDialog();
        mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.samsung_iap_wait), true);
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    private Intent iapServiceIntent() {
        Intent intent = new Intent(IAP_SERVICE_ACTION);
        intent.setPackage(IAP_PACKAGE_NAME);
        return intent;
    }
}
