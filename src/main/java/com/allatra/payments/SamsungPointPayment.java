/*
 * Pays with Samsung Points by collecting a user name and password in an inflated form and posting
 * an encrypted order to a payment server. showUI places the form, and its submit button copies the
 * fields into mUser and mPassword and calls sendPaymentRequest. That method builds a form-encoded
 * body with initPayment and getEncKey and runs SPNetworkTask. The task posts on a background
 * thread, shows a progress dialog meanwhile, and hands the response text to a listener. The
 * listener parses the XML and reports success only for response code "00", through the
 * IPaymentResult given to showUI.
 */
package com.allatra.payments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.allatra.commons.LibCommonsCore;
import com.allatra.helper.Utils;
import com.allatra.libqoocotalk.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Samsung Points payment plugin.
 */
public class SamsungPointPayment extends BasePayment {

	/**
	 * Set in showUI and read on each submit; mUser and mPassword hold the values from the last
	 * submit.
	 */
	private EditText mEditUserName;
	private EditText mEditPassword;
	private String mUser;
	private String mPassword;
	
	public SamsungPointPayment(Context context, Handler purchaseCallback,
			JSONObject config) {
		super(context, purchaseCallback, config);
		TAG = "Samsung Point Payment";
	}

	@Override
	public boolean hasUI() {
		return true;
	}

	@Override
	public void showUI(ViewGroup panel, final IPaymentResult paymentCallback) {
		
		ViewGroup parent = (ViewGroup) ((Activity) mContext).getLayoutInflater()
				.inflate(R.layout.samsung_points_payment, null);
		
		mEditUserName = (EditText) parent.findViewById(R.id.editTextUserName);
		mEditPassword = (EditText) parent.findViewById(R.id.editTextPassword);
		
		Button submit = (Button) parent.findViewById(R.id.buttonSubmit);
		
		panel.addView(parent);
		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUser = mEditUserName.getText().toString();
				mPassword = mEditPassword.getText().toString();
				sendPaymentRequest(paymentCallback);
			}
		});
	}

	private void sendPaymentRequest(final IPaymentResult callback) {
		Log.i(TAG, "doPayment");
		// The item name and price come from mParams; mUser and mPassword must already have been
		// filled by the submit handler.
		String postData = initPayment(mParams.mItemName, mParams.mPrice, mUser, mPassword);
		
		Utils.NetworkResultListener resultListener = new Utils.NetworkResultListener() {
			@Override
			public void onProgressChanged(int progress) {}
			
			@Override
			public void onError(int errCode, long contentLength) {
				callback.onPaymentError("SamsungPoint network error");				
			}
			@Override
			public void onDataLoaded(Context context, String data) {
				String responseCode = "";
				// If the parser rejects the disallow-doctype-decl feature, entity expansion is
				// turned off instead.
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// Refuse DTDs so the response cannot pull in external entities
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					dbf.setExpandEntityReferences(false);
				}
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document dom = db.parse(new ByteArrayInputStream(data.getBytes("UTF-8")));
					
					Element docElement = dom.getDocumentElement();
					// Only direct children of the root element are searched, case-insensitively,
					// and the first match wins. For
					// <response><responseCode>00</responseCode></response> the code becomes "00".
					NodeList nl = docElement.getChildNodes();
					int length = nl.getLength();
					for (int i = 0; i < length; i++) {
						Node n = nl.item(i);
						if (n.getNodeName().equalsIgnoreCase(RESPONSE_CODE)) {
							responseCode = n.getTextContent();
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (responseCode.equalsIgnoreCase("00")) {						
					callback.onPaymentSucceeded();
				} else {
					callback.onPaymentError("SamsungPoint err=" + responseCode);
				}
			}
		};
		
		// The server address is read from default shared preferences under the
		// samsung_point_url_key string, with the url constant as fallback. The task shows a
		// progress dialog, does not use a cached file, and posts postData.
		new SPNetworkTask(
					mContext,
					PreferenceManager.getDefaultSharedPreferences(mContext)
							.getString(mContext.getString(R.string.samsung_point_url_key), url),
					true,
					mContext
							.getString(R.string.title_progress),
					mContext.getString(R.string.payment_request),
					resultListener, false, true, postData).execute();
	}

	private String initPayment(String item, String price, String user,
			String pass) {
		// ENCKEY
		GregorianCalendar currentTime = new GregorianCalendar();
		String encKey = getEncKey(user, pass, currentTime);
		
		// PostData
		Uri.Builder uriBuilder = new Uri.Builder();
		// BASKET
		uriBuilder.appendQueryParameter(BASKET, item + "," + price + ","
				+ 1 + "," + price);

		uriBuilder.appendQueryParameter(PARTNERID, PARTNER_ID);
		uriBuilder.appendQueryParameter(STOREID, STORE_ID);
		uriBuilder
				.appendQueryParameter(INVOICENO, "" + currentTime.getTimeInMillis());

		// AMOUNT
		uriBuilder.appendQueryParameter(AMOUNT, "1");

		// In SimpleDateFormat, hh is the hour on a 12-hour clock, so 01:00 and 13:00 on the same
		// day produce the same TIMESTAMP value.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhh");
		uriBuilder.appendQueryParameter(TIMESTAMP, formatter.format(currentTime.getTime()));

		uriBuilder.appendQueryParameter(USERNAME, user);
		uriBuilder.appendQueryParameter(ENCKEY, encKey);
		uriBuilder.appendQueryParameter(VALIDID, "---");
		uriBuilder.appendQueryParameter(SUBMIT, "SUBMIT");
		// With no scheme or path, the built URI is just ?A=1&B=2, and dropping the leading ?
		// leaves an application/x-www-form-urlencoded body.
		return uriBuilder.build().toString().replaceFirst("\\?", "");
	}
	
	private String getEncKey(String user, String pass, GregorianCalendar c) {
		// The plaintext is user|pass|partner id in the platform default charset. The key is
		// SHARED_KEY followed by the yyMMdd date, so the key changes each day.
		String inputValue = user + "|" + pass + "|" + PARTNER_ID;
		byte[] byteValue = inputValue.getBytes();
		String strDate = new SimpleDateFormat("yyMMdd").format(c.getTime());
		
		String keySpec = SHARED_KEY + strDate;
		
		char[] temp = keySpec.toCharArray();
		byte[] keyBytes = new byte[temp.length];

		// Each char is cut to its low 8 bits. AES accepts only 16, 24 or 32 key bytes, so the key
		// string must have one of those lengths; otherwise init throws and the method returns an
		// empty string.
		for (int i = 0; i < temp.length; i++) {
			keyBytes[i] = (byte) temp[i];
		}
		
	   	SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");

		String enckey = "";
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			
			/* encrypt */
			byte[] cipherText = new byte[cipher
					.getOutputSize(byteValue.length)];
			int ctLength = cipher.update(byteValue, 0, byteValue.length,
					cipherText, 0);
			ctLength += cipher.doFinal(cipherText, ctLength);
			
			enckey = Base64.encodeToString(cipherText, 0, ctLength, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enckey;
	}
	
	public class SPNetworkTask extends AsyncTask<Void, Void, String> {

		private String mUrl;
		private Context mContext;
		private boolean mDisplayProgress;
		private String mProgressTitle;
		private String mProgressText;
		private boolean mGetCachedFile;
		private Utils.NetworkResultListener mResultListener;
		private ProgressDialog mProgressDlg;
		private int mFlags;
		/**
		 * Stays false with the seven-argument constructor. doInBackground posts mPostData whether
		 * or not this flag is set.
		 */
		private boolean mIsPost = false;
		private String mPostData;

		public SPNetworkTask(Context context, String url,
				boolean displayProgress, String progressTitle,
				String progressText, Utils.NetworkResultListener resultListener,
				boolean getCachedFile) {
			mUrl = url;
			mContext = context;
			mDisplayProgress = displayProgress;
			mProgressTitle = progressTitle;
			mProgressText = progressText;
			mResultListener = resultListener;
			mGetCachedFile = getCachedFile;
			mFlags = 0;
		}

		public SPNetworkTask(Context context, String url,
				boolean displayProgress, String progressTitle,
				String progressText, Utils.NetworkResultListener resultListener,
				boolean getCachedFile, boolean post, String postData) {
			mUrl = url;
			mContext = context;
			mDisplayProgress = displayProgress;
			mProgressTitle = progressTitle;
			mProgressText = progressText;
			mResultListener = resultListener;
			mGetCachedFile = getCachedFile;
			mFlags = 0;
			mIsPost = post;
			mPostData = postData;
		}

		@Override
		protected void onPreExecute() {
			if (mDisplayProgress) {
				showProgressDialog();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return postDataToURL(mContext, mUrl, mPostData);
		}

		@Override
		protected void onPostExecute(String result) {
			// The same flag guards both showing and dismissing, because dismissProgressDialog
			// needs mProgressDlg to exist.
			if (mDisplayProgress) {
				dismissProgressDialog();
			}

			if (mResultListener != null) {
				// postDataToURL returns an empty string, never null, when the request fails. Such
				// failures therefore reach onDataLoaded and end there as an error with an empty
				// code.
				if (result != null) {
					mResultListener.onDataLoaded(mContext, result);
				} else {
					mResultListener.onError(1, 0L);
				}
			}
		}

		private void showProgressDialog() {
			if (mProgressDlg != null) {
				mProgressDlg.show();
			} else {
				mProgressDlg = ProgressDialog.show(mContext, mProgressTitle,
						mProgressText, true, true);
			}
		}

		private void dismissProgressDialog() {
			mProgressDlg.cancel();
		}

		public String postDataToURL(Context context, String url,
				String postDataString) {
			Log.v("Allatra", "Data URL: " + url);
			String result = "";
			try {
				URL obj = new URL(url);
				// Writing the body through getOutputStream opens the connection, so the later
				// connect call sends nothing new. The request method and header must be set before
				// that write.
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				con.setRequestMethod("POST");
				OutputStreamWriter os = new OutputStreamWriter(
						con.getOutputStream());
				os.write(postDataString);
				os.flush();
				os.close();
				// Elapsed time runs from after the body is written to after the response is read.
				// It is sent to analytics with the URL, status and character count.
				long ts = System.currentTimeMillis();
				con.connect();
	
				ByteArrayOutputStream baf = new ByteArrayOutputStream();
				InputStream is = con.getInputStream();
				byte buf[] = new byte[1024];
				int read = 0;
				// read returns -1 at end of stream; the loop also stops on a 0 read.
				do {
					read = is.read(buf);
					if (read > 0) {
						baf.write(buf, 0, read);
					}
				} while (read > 0);
	
				// Decoded with the platform default charset. result stays empty unless the whole
				// body was read without an exception.
				result = new String(baf.toByteArray());
				baf.close();
				ts = System.currentTimeMillis() - ts;
				LibCommonsCore.getAnalyticsCore().trackNetworkActivity(
						con.getURL().toString(), con.getResponseCode(),
						con.getResponseMessage(), ts, result.length());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("Allatra", e.toString());
				e.printStackTrace();
			}
			Log.v("Allatra", "Response: " + result);
			return result;
		}
	}
	
	private static final String RESPONSE_CODE = "responseCode";
	private static final String BASKET = "BASKET";
	private static final String PARTNERID = "PARTNERID";
	private static final String STOREID = "STOREID";
	private static final String INVOICENO = "INVOICENO";
	private static final String AMOUNT = "AMOUNT";
	private static final String TIMESTAMP = "TIMESTAMP";
	private static final String USERNAME = "USERNAME";
	private static final String ENCKEY = "ENCKEY";
	private static final String VALIDID = "VALIDID";
	private static final String SUBMIT = "submit";
	
	private static final String STORE_ID = "YOUR_STORE_ID";
	private static final String PARTNER_ID = "YOUR_PARTNER_ID";

	private static final String SHARED_KEY = "YOUR_SHARED_KEY";
	
	private static final String url = "http://203.0.113.10/SamsungAPI/AuthPayment";
}
