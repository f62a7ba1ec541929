/*
 * Drives Samsung in-app purchases through SamsungIapHelper and reports the outcome to the
 * BasePayment callbacks. A payment runs as a chain. doPayment registers mPurchaseHandler for
 * activity results and starts account authentication. A request code 2 result binds the IAP
 * service, and a successful bind initialises IAP. onSucceedInitIap then starts the purchase, and
 * its request code 1 result is checked and handed to verification. Product info follows a shorter
 * chain from getProductInfo through bindItemListService to onSucceedGetItemList. All steps share
 * one helper, which exists only when both group and item ids differ from "-1".
 */
package com.allatra.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.allatra.activityhelper.IDrawingActivity;
import com.allatra.helper.Localization;
import com.allatra.payments.plasma.ItemVO;
import com.allatra.payments.plasma.PurchaseVO;
import com.allatra.payments.plasma.SamsungIapHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class SamsungPlasma2Payment extends BasePayment implements
		SamsungIapHelper.OnInitIapListener, SamsungIapHelper.OnGetItemListListener,
		SamsungIapHelper.OnPurchaseListener {

	private SamsungIapHelper mSamsungIapHelper = null;
	/**
	 * The constructor overwrites this with 0 before passing it to SamsungIapHelper.getInstance, so
	 * the initial 1 is never used.
	 */
	private int mIapMode = 1;
	
	public SamsungPlasma2Payment(Context context, Handler mPurchaseCallback,
			JSONObject config) {
		super(context, mPurchaseCallback, config);
		mIapMode = 0;

		// If either id equals "-1", no helper is created and mSamsungIapHelper stays null, so
		// every later method that calls the helper needs both ids set.
		if (!"-1".equals(mGroupId) && !"-1".equals(mItemId)) {
			mSamsungIapHelper = SamsungIapHelper.getInstance(mContext, mIapMode);
			mSamsungIapHelper.setOnInitIapListener(this);
		}
	}

	@Override
	public boolean hasUI() {
		// This payment has no panel of its own, because its screens are started through the helper
		// and its dialogs; showUI is therefore left empty.
		return false;
	}

	@Override
	public void showUI(ViewGroup panel, final IPaymentResult paymentResult) {
	}

	/**
	 * This is the step reached after account authentication returns RESULT_OK. A successful bind
	 * initialises IAP, which calls back onSucceedInitIap. A failed bind clears the progress dialog
	 * opened in doPayment and shows an error dialog, without calling mPurchaseCallback.
	 */
	private void bindIapService() {
		Log.i("AllatraPurchase", "bind IAP service");
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {
	
			@Override
			public void onBindIapFinished(int iapResult) {
				// 0 means the service was bound successfully
				if (iapResult == 0) {
					mSamsungIapHelper.safeInitIap((Activity) mContext);
				} else {
					mSamsungIapHelper.dismissProgressDialog();
					mSamsungIapHelper.showIapDialog(
							(Activity) mContext,
							Localization.getLocalizedText(mContext, "InAppPurchase"),
							"iap service bind failed", true, null);
				}
			}
		});
	}
	/**
	 * Used by getProductInfo. It binds the same IAP service, but on success it requests the item
	 * list for mGroupId, and the result arrives in onSucceedGetItemList. The arguments 1, 10000
	 * and "02" are passed to safeGetItemList as they stand.
	 */
	private void bindItemListService() {
		Log.i("AllatraPurchase", "bind Item List service");
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {
	
			@Override
			public void onBindIapFinished(int iapResult) {
				// 0 means the service was bound successfully
				if (iapResult == 0) {
					mSamsungIapHelper.safeGetItemList((Activity) mContext,
							mGroupId,
							1,
							10000,
							"02");
					
				} else {
					mSamsungIapHelper.dismissProgressDialog();
					mSamsungIapHelper.showIapDialog(
							(Activity) mContext,
							Localization.getLocalizedText(mContext, "InAppPurchase"),
							"iap service bind failed", false, null);
					
				}
			}
		});
	}


	@Override
	public void onSucceedInitIap() {
		Log.i("AllatraPurchase", "IAP init succeed");
		mSamsungIapHelper.dismissProgressDialog();
		((IDrawingActivity) mContext).getActivityHelper().registerResultHandler(mPurchaseHandler);
		// Request code 1 here matches case 1 in mPurchaseHandler, where the purchase result is
		// handled. The handler is registered just before this call so that the result reaches it.
		mSamsungIapHelper.startPurchase((Activity) mContext, 1, mGroupId, mItemId);
	}

	@Override
	public void onSucceedGetItemList(ArrayList<ItemVO> itemList) {
		mSamsungIapHelper.dismissProgressDialog();
		Log.i("AllatraPurchase", "IAP get item list succeed");
		ArrayList<Bundle> items = new ArrayList<Bundle>();
		for (ItemVO item : itemList) {
			for (String sku : mInfoItems) {
				if (item.getItemId().equals(sku)) {
					Bundle map = new Bundle();
					map.putString("formattedPrice", item.getItemPriceString());
					map.putString("productId", item.getItemId());
					items.add(map);
					break;
				}
			}
		}
		mInfoCallback.onInfoSucceeded(items);
	}

	/**
	 * Handler receiving the result of samsung apps It receives the value
	 * returned from samsung apps and processes the result
	 */
	private Handler mPurchaseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Each message carries an activity result: obj holds the returned Intent, arg1 the
			// result code, and arg2 the request code that started the activity.
			Intent mIntent = (Intent) msg.obj;

			int requestCode = msg.arg2;
			int resultCode = msg.arg1;
			Log.i("AllatraPurchase", "handler requestCode " + requestCode);
			Log.i("AllatraPurchase", "handler resultCode" + resultCode);
			switch (requestCode) {
			case 1: { // payment result
				String errorString = "";
				// Starts non-zero so that a missing extras Bundle never counts as success. When
				// extras are present, a missing STATUS_CODE key reads as 0 from getInt.
				int statusCode = 1;

				if (mIntent != null) {
					Bundle extras = mIntent.getExtras();
					if (extras != null) {
						String thirdPartyName = extras
								.getString("THIRD_PARTY_NAME");
						String itemId = extras.getString("ITEM_ID");
						statusCode = extras.getInt("STATUS_CODE");
						errorString = extras.getString("ERROR_STRING");
						Log.i("AllatraPurchase", "3rdParty Name : " + thirdPartyName
								+ "\n" + "ItemId        : " + itemId + "\n"
								+ "StatusCode    : " + statusCode + "\n"
								+ "errorString   : " + errorString);
					} else {
						mSamsungIapHelper
								.showIapDialog(
										(Activity) mContext,
										Localization
												.getLocalizedText(mContext, "PaymentError"),
										Localization
												.getLocalizedText(mContext, "MsgPaymentWasNotProcessedSuccessfully"),
										true, null);
					}

					// Only a zero status under RESULT_OK goes on to verification. Any other status
					// under RESULT_OK shows the error string and passes it to onPaymentError.
					// Result codes other than -1 and 0 get no handling.
					if (resultCode == -1) { // RESULT_OK
						if (statusCode == 0) {
							String resultObject = extras
									.getString("RESULT_OBJECT");

							PurchaseVO purchaseVo = new PurchaseVO(resultObject);

							// Security steps for proofing the effectiveness of
							// the sales information for the current product
							mSamsungIapHelper.verifyPurchaseResult(
									(Activity) mContext, purchaseVo);
							// Nothing is reported from this handler here. onPurchaseFinished below
							// is the listener method that turns a boolean outcome into
							// onPaymentSucceeded or onPaymentError.
							return;
						} else {
							mSamsungIapHelper.showIapDialog(
									(Activity) mContext,
									Localization.getLocalizedText(mContext, "PaymentError"),
									errorString, true, null);
							mPurchaseCallback.onPaymentError(errorString);
						}
					} else if (resultCode == 0) { // RESULT_CANCEL
						mSamsungIapHelper.showIapDialog(
								(Activity) mContext,
								Localization.getLocalizedText(mContext, "PaymentCancelled"),
								Localization
										.getLocalizedText(mContext, "MsgPaymentCancelled"),
								true, null);
						mPurchaseCallback.onPaymentCancelled();
					}
				}
			}
				break;

			case 2: // account authentication
				// This is the result of the account activity started in doPayment. Success
				// continues with bindIapService, and cancel clears the progress dialog and
				// explains the cancellation; mPurchaseCallback is not called in either branch.
				if (-1 == resultCode) {
					bindIapService();
				} else if (resultCode == 0) {
					mSamsungIapHelper.dismissProgressDialog();
					mSamsungIapHelper.showIapDialog(
							(Activity) mContext,
							Localization
									.getLocalizedText(mContext, "SamsungAccountAuthentication"),
							Localization
									.getLocalizedText(mContext, "MsgAuthenticationHasBeenCancelled"),
							true, null);
				}

				break;
			}
		}
	};

	@Override
	public void getProductInfo() {
		Log.i(TAG, "getProductInfo");
		// The listener is set on every call, before the install and validity checks, so that
		// onSucceedGetItemList reaches this instance once the list arrives.
		mSamsungIapHelper.setOnGetItemListListener(this);

		// Needs the helper from the constructor. If the IAP package is not installed, installation
		// is started and no item list is requested in this call.
		if (true == mSamsungIapHelper.isInstalledIapPackage(mContext)) {
			if (true == mSamsungIapHelper.isValidIapPackage(mContext)) {
				bindItemListService();
			} else {
				mSamsungIapHelper.showIapDialog(
						(Activity) mContext,
						Localization.getLocalizedText(mContext, "InAppPurchase"),
						Localization.getLocalizedText(mContext, "InvalidIAPPackage"), true,
						null);
			}
		} else {
			mSamsungIapHelper.installIapPackage((Activity) mContext);
		}
	}

	@Override
	public void doPayment() {
		Log.i(TAG, "doPayment");
		// Check that device supports Samsung IAP API
		if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) {
			Runnable negative = new Runnable() {
				@Override
				public void run() {
					mPurchaseCallback.onPaymentError("Honeycomb is not supported");
				}
			};
			mSamsungIapHelper.showIapDialog(
					(Activity) mContext,
					Localization.getLocalizedText(mContext, "InAppPurchase"),
					Localization
							.getLocalizedText(mContext, "InAppPurchaseRequiresSystemUpdate"),
					false, negative);
			return;
		}

		((IDrawingActivity) mContext).getActivityHelper().registerResultHandler(mPurchaseHandler);
		// Set callback function
		mSamsungIapHelper.setOnPurchaseListener(this);

		if (true == mSamsungIapHelper.isInstalledIapPackage(mContext)) {
			if (true == mSamsungIapHelper.isValidIapPackage(mContext)) {
				Log.i("AllatraPurchase", "start Account authorization");
				mSamsungIapHelper.showProgressDialog(mContext);
				// The account activity's result returns to mPurchaseHandler with request code 2,
				// which continues the chain with bindIapService.
				mSamsungIapHelper.startAccountActivity((Activity) mContext);
			} else {
				Log.i("AllatraPurchase", "show IAP Dialog");
				Runnable negative = new Runnable() {
					@Override
					public void run() {
						mPurchaseCallback.onPaymentError("Invalid IAP package");
					}
				};
				mSamsungIapHelper.showIapDialog(
						(Activity) mContext,
						Localization.getLocalizedText(mContext, "InAppPurchase"),
						Localization.getLocalizedText(mContext, "InvalidIAPPackage"), false, 
						negative);
			}
		} else {
			Log.i("AllatraPurchase", "install IAP Package");
			mSamsungIapHelper.installIapPackage((Activity) mContext);
		}
	}

	@Override
	public void onPurchaseFinished(boolean success) {
		if (success) {
			mPurchaseCallback.onPaymentSucceeded();
		} else {
			mPurchaseCallback.onPaymentError("Purchase error");
		}
	}

}
