/*
 * Gives a script-side caller access to device features: each request is a JSON string that is
 * parsed, acted on through Android (dialogs, intents, cookies, screenshots, logcat capture), and
 * answered asynchronously. The answer is a JSONObject that carries the caller's callback id,
 * posted to the shared Handler under a JavaBridge message code. Listener setters store callback
 * ids in fields, and the matching event methods (key press, back, pause, resume, child-browser
 * page events, URI launch result) read them later. A setter must therefore run before its event
 * can be forwarded. One progress dialog is kept in a field and reused until hideSpinner clears it.
 * JSON and I/O errors are printed or swallowed rather than thrown to the caller.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.allatra.DrawingActivity;
import com.allatra.activityhelper.IDrawingActivity;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.FileUtils;
import com.allatra.commons.utils.StrUtils;
import com.allatra.commons.utils.cache.CacheUtils;
import com.allatra.commons.utils.cache.CachedFile;
import com.allatra.helper.DeviceInfo;
import com.allatra.helper.Localization;
import com.allatra.helper.Utils;
import com.allatra.service.NetworkTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAPI {
	/**
	 * Callback ids stored by the listener setters. A value of 0 means no listener: optInt returns
	 * 0 for a missing key, and each event method checks for a non-zero id before posting.
	 */
	private int keysCallback = 0;
	private int pauseCallback = 0;
	private int backCallback = 0;
	private int resumeCallback = 0;
	/**
	 * Set by launchUri and read later by onUriLaunchFinished, which may run only after the
	 * launched activity returns. Only the most recent launch's id is kept.
	 */
	private int launchUriCallback = 0;
	/**
	 * The child-browser ids start at -1, which suppresses the page events. openChildBrowser
	 * overwrites them with optInt, which yields 0 for a missing key, so after any open the events
	 * are posted even if no id was given.
	 */
	private int pageLoadedCallback = -1;
	private int pageFailedCallback = -1;
	private int pageCancelledCallback = -1;
	private Handler mHandler;
	/**
	 * Holds the one shared spinner dialog. It is null when no spinner exists and is reused across
	 * repeated displaySpinner calls.
	 */
	private ProgressDialog mProgressDialog;// spinner

	private Context mContext;

	/**
	 * The handler receives every result message. exitApplication casts the context to Activity,
	 * and the dialogs and intents here start from it.
	 */
	public DeviceAPI(Context pContext, Handler pHandler) {
		mHandler = pHandler;
		mContext = pContext;
	}

	/**
	 * Opens the system app-details screen for this app, addressed by a package: URI built from the
	 * package name.
	 */
	public void showAppSettings() {
		Intent lIntent = new Intent();
		lIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri lUri = Uri.fromParts("package", mContext.getPackageName(), null);
		lIntent.setData(lUri);
		mContext.startActivity(lIntent);
	}

	/**
	 * Expects JSON such as {"keysCallback": 7}. Invalid JSON leaves the previous id in place.
	 */
	public void setDeviceKeysListener(String pUserInfo) {
		try {
			JSONObject lUserInfoObj = new JSONObject(pUserInfo);
			keysCallback = lUserInfoObj.optInt("keysCallback");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a chooser for a message/rfc822 send intent addressed to pEmail. For "log" it dumps
	 * logcat into a file in the app's external files dir and attaches it; for "database" it copies
	 * the cache database there and attaches the copy. Any other type sends the mail with no
	 * attachment. Attachments go through FileUtils.getUriForFile with a read grant so the mail app
	 * can open them.
	 */
	public void sendEmail(String pSendType, String pEmail) {
		Intent lEmailIntent;
		try {
			lEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
			lEmailIntent.setType("message/rfc822");
			lEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { pEmail });
			lEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Debug log");
			lEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please check the attachment file");
			// With -d, logcat dumps the current buffer and exits, so the read loop below ends at
			// end of stream.
			String cmd = "logcat -d";

			if (pSendType.equals("log")) {
				Process process = Runtime.getRuntime().exec(cmd);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// Overwrites any earlier logCat.txt on each call.
				File lLogFile = new File(mContext.getExternalFilesDir(null), "logCat.txt");
				try {
					// Write log info into log file
					FileOutputStream lFileOutputStream = new FileOutputStream(lLogFile);
					OutputStreamWriter lOutputStreamWriter = new OutputStreamWriter(lFileOutputStream);
					try {
						String line;
						while ((line = bufferedReader.readLine()) != null) {
							// The attached text file uses CRLF line endings.
							lOutputStreamWriter.write(line + "\r\n");
						}
						lOutputStreamWriter.flush();
					} finally {
						lOutputStreamWriter.close();
						lFileOutputStream.close();
					}
				} finally {
					bufferedReader.close();
					// Destroying the process in finally releases it even if writing the file
					// threw.
					process.destroy();
				}
				// The attachment is added only after the file has been fully written and closed.
				lEmailIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(mContext, lLogFile));
				lEmailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else if (pSendType.equals("database")) {
				try {
					// The live database file in the app's database directory is copied to external
					// files storage, and the copy is what gets attached.
					File lOldDatabaseFile = mContext.getDatabasePath("allatraCache.db");
					File lNewDatabaseFile = new File(mContext.getExternalFilesDir(null), "allatraCache.db");
					InputStream lInputStream = new FileInputStream(lOldDatabaseFile);
					OutputStream lOutputStream = new FileOutputStream(lNewDatabaseFile);
					try {
						int lLength;
						byte[] lBuffer = new byte[1024];
						// Copies in 1 KB chunks. read returns -1 at end of stream, and the > 0
						// test stops the loop there.
						while ((lLength = lInputStream.read(lBuffer)) > 0) {
							lOutputStream.write(lBuffer, 0, lLength);
						}
					} finally {
						lInputStream.close();
						lOutputStream.close();
					}

					lEmailIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(mContext, lNewDatabaseFile));
					lEmailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Reached for every send type. If no app can handle the chooser, a toast is shown
			// instead.
			try {
				mContext.startActivity(Intent.createChooser(lEmailIntent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public void sendLogEmail(String pEmail) {
		sendEmail("log", pEmail);
	}

	public void sendDatabaseEmail(String pEmail) {
		sendEmail("database", pEmail);
	}

	/**
	 * Returns the logcat dump as Base64 of its UTF-8 bytes, or null if logcat cannot be run.
	 * Base64.DEFAULT wraps the output lines, and this path separates log lines with \n\r, unlike
	 * the CRLF in the email file.
	 */
	public String getLogFile() {
		Process process;
		StringBuilder log = new StringBuilder();
		try {
			String cmd = "logcat -d";
			process = Runtime.getRuntime().exec(cmd);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			try {
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					log.append(line + "\n\r");
				}
			} finally {
				bufferedReader.close();
				process.destroy();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		String lContent = null;
		try {
			// UTF-8 is a required charset, so the catch below is not expected to leave lContent
			// null.
			lContent = Base64.encodeToString(log.toString().getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return lContent;
	}

	/**
	 * Returns true only when a key listener is set and the message was posted, so the caller can
	 * tell whether the key was forwarded. A JSON error also returns false.
	 */
	public boolean onDeviceKeyPressed(String pKeyName) {
		if (keysCallback != 0) {
			try {
				JSONObject lKeyPressedObj = new JSONObject();
				lKeyPressedObj.put("keysCallback", keysCallback);
				lKeyPressedObj.put("key", pKeyName);
				// Example payload: id 7 and key "menu" give {"keysCallback":7,"key":"menu"}.
				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_SET_DEVICE_KEYS_LISTENER_CALLBACK, lKeyPressedObj));
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Lets callers check ahead of time whether onBack would forward the press.
	 */
	public boolean isBackCallbackReady() {
		return backCallback != 0;
	}

	/**
	 * Same pattern as onDeviceKeyPressed, but the payload key is "callback" and the message code
	 * is the back-listener one.
	 */
	public boolean onBack() {
		if (backCallback != 0) {
			try {
				JSONObject lBackHwButtonObj = new JSONObject();
				lBackHwButtonObj.put("callback", backCallback);
				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_ON_BACK_LISTENER_CALLBACK, lBackHwButtonObj));
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Reads the key pauseCallback. The back setter below reads "callback" instead, so each setter
	 * expects its own key name.
	 */
	public void setOnPauseListener(String pCallbackObject) {
		try {
			JSONObject lCallbackObj = new JSONObject(pCallbackObject);
			pauseCallback = lCallbackObj.optInt("pauseCallback");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setOnBackListener(String pCallbackObject) {
		try {
			JSONObject lCallbackObj = new JSONObject(pCallbackObject);
			backCallback = lCallbackObj.optInt("callback");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts only when a pause listener is set. There is no return value, so callers cannot tell
	 * whether anything was sent.
	 */
	public void onPausePressed() {
		if (pauseCallback != 0) {
			try {
				JSONObject lPauseObj = new JSONObject();
				lPauseObj.put("pauseCallback", pauseCallback);
				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_SET_ON_PAUSE_LISTENER_CALLBACK, lPauseObj));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the key resumeCallback. Invalid JSON keeps the previous id.
	 */
	public void setOnResumeListener(String pCallbackObject) {
		try {
			JSONObject lCallbackObj = new JSONObject(pCallbackObject);
			resumeCallback = lCallbackObj.optInt("resumeCallback");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onResumePressed() {
		if (resumeCallback != 0) {
			try {
				JSONObject lResunmeObj = new JSONObject();
				lResunmeObj.put("resumeCallback", resumeCallback);
				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_SET_ON_RESUME_LISTENER_CALLBACK, lResunmeObj));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Answers at once, with no stored state. It compares Utils.getOrientation with
	 * ORIENTATION_LANDSCAPE and posts {callback, landscape}; a missing resultCallback is sent as
	 * 0.
	 */
	public void isLandscape(String pResultCallbackObject) {
		try {
			JSONObject lCallbackObj = new JSONObject(pResultCallbackObject);
			int lResultCallback = lCallbackObj.optInt("resultCallback");
			boolean lIsLandscape = Utils.getOrientation(mContext) == Utils.ORIENTATION_LANDSCAPE;
			JSONObject lReturnObj = new JSONObject();
			lReturnObj.put("callback", lResultCallback);
			lReturnObj.put("landscape", lIsLandscape);
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_IS_LANDSCAPE_CALLBACK, lReturnObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the dialog on the first call. Later calls update the title and message and show the
	 * dialog only if it is not already showing. Back press cannot cancel it. When isCancellable is
	 * true, a button labelled cancelText posts cancelCallback (kept as a string, unlike the int
	 * ids elsewhere) and then hides the dialog.
	 */
	public void displaySpinner(String pSpinnerInfo) {
		try {
			JSONObject lObjSpinnerInfo = new JSONObject(pSpinnerInfo);
			String lTitle = lObjSpinnerInfo.optString("title");
			String lMessage = lObjSpinnerInfo.optString("message");
			boolean lIsCancelEnabled = lObjSpinnerInfo.optBoolean("isCancellable", false);
			String lCancelText = lObjSpinnerInfo.optString("cancelText");
			final String cancelCallback = lObjSpinnerInfo.optString("cancelCallback");
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(mContext);
			}
			if (lIsCancelEnabled) {
				mProgressDialog.setButton(lCancelText, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							JSONObject lObjSpinnerCallbackInfo = new JSONObject();
							lObjSpinnerCallbackInfo.put("callback", cancelCallback);
							mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_DISPLAY_SPINNER_CANCEL_CALLBACK, lObjSpinnerCallbackInfo));
							// hideSpinner nulls the field, so the next displaySpinner builds a
							// fresh dialog.
							hideSpinner();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			mProgressDialog.setTitle(lTitle);
			mProgressDialog.setMessage(lMessage);
			mProgressDialog.setCancelable(false);

			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception qe) {
			qe.printStackTrace();
		}
	}

	/**
	 * Does nothing when no dialog exists. Otherwise it dismisses the dialog and drops the
	 * reference so a new one is built next time.
	 */
	public void hideSpinner() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Hides any spinner first, then shows a new one-button dialog that is not stored. Pressing OK
	 * posts resultCallback, which is 0 if the key is missing.
	 */
	public void displayMessageBox(String pMessageBoxInfo) {
		try {
			hideSpinner();
			JSONObject lObjMessageBoxInfo = new JSONObject(pMessageBoxInfo);
			String lTitle = lObjMessageBoxInfo.optString("title");
			String lMessage = lObjMessageBoxInfo.optString("message");
			final int resultCallback = lObjMessageBoxInfo.optInt("resultCallback");

			AlertDialog.Builder lAlertDialogBuilder = new AlertDialog.Builder(mContext);
			lAlertDialogBuilder.setTitle(lTitle);
			lAlertDialogBuilder.setMessage(lMessage);
			lAlertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						JSONObject lObjMessageBoxCallbackInfo = new JSONObject();
						lObjMessageBoxCallbackInfo.put("callback", resultCallback);
						mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_DISPLAY_MESSAGE_BOX_CALLBACK, lObjMessageBoxCallbackInfo));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			AlertDialog lAlertDialog = lAlertDialogBuilder.create();
			lAlertDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception qe) {
			qe.printStackTrace();
		}
	}

	/**
	 * Button 1 is always added, as the negative button, even with an empty name. Buttons 2 and 3
	 * become the neutral and positive buttons only when their names are non-empty. All three post
	 * under the same message code, so the script tells them apart by callback id. Example: names
	 * "No", "", "Yes" give two buttons, No and Yes.
	 */
	public void displayConfirmationBox(String pConfirmationBoxInfo) {
		try {
			hideSpinner();
			JSONObject lObjConfirmationBoxInfo = new JSONObject(pConfirmationBoxInfo);
			String lTitle = lObjConfirmationBoxInfo.optString("title");
			String lMessage = lObjConfirmationBoxInfo.optString("message");
			String lButton1Name = lObjConfirmationBoxInfo.optString("button1_name");
			final int button1_callback = lObjConfirmationBoxInfo.optInt("button1_callback");
			String lButton2Name = lObjConfirmationBoxInfo.optString("button2_name");
			final int button2_callback = lObjConfirmationBoxInfo.optInt("button2_callback");
			String lButton3Name = lObjConfirmationBoxInfo.optString("button3_name");
			final int button3_callback = lObjConfirmationBoxInfo.optInt("button3_callback");

			AlertDialog.Builder lAlertDialogBuilder = new AlertDialog.Builder(mContext);
			lAlertDialogBuilder.setTitle(lTitle);
			lAlertDialogBuilder.setMessage(lMessage);
			lAlertDialogBuilder.setNegativeButton(lButton1Name, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						JSONObject lObjConfirmationBoxCallbackInfo = new JSONObject();
						lObjConfirmationBoxCallbackInfo.put("callback", button1_callback);
						mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK, lObjConfirmationBoxCallbackInfo));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			if (!lButton2Name.equals("")) {
				lAlertDialogBuilder.setNeutralButton(lButton2Name, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							JSONObject lObjConfirmationBoxCallbackInfo = new JSONObject();
							lObjConfirmationBoxCallbackInfo.put("callback", button2_callback);
							mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK, lObjConfirmationBoxCallbackInfo));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			if (!lButton3Name.equals("")) {
				lAlertDialogBuilder.setPositiveButton(lButton3Name, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							JSONObject lObjConfirmationBoxCallbackInfo = new JSONObject();
							lObjConfirmationBoxCallbackInfo.put("callback", button3_callback);
							mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK, lObjConfirmationBoxCallbackInfo));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			AlertDialog lAlertDialog = lAlertDialogBuilder.create();
			lAlertDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception qe) {
			qe.printStackTrace();
		}

	}

	/**
	 * getString requires url, so a missing key raises JSONException and nothing opens.
	 */
	public void startBrowser(String pUrlInfo) {
		try {
			JSONObject lUrlInfo = new JSONObject(pUrlInfo);
			String url = lUrlInfo.getString("url");
			Intent objIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(objIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up a cached download by the hash of its URL and renames it, inside its own cache
	 * folder, to fileName. It then opens the file with a MIME type chosen from type: excel, pdf or
	 * zip, and text/html for anything else.
	 */
	public void openCachedFile(String pCachedFileInfo){
		try {
			JSONObject lCachedFileInfo = new JSONObject(pCachedFileInfo);
			String lUrl = lCachedFileInfo.getString("url");
			String lFileName = lCachedFileInfo.getString("fileName");
			String lType = lCachedFileInfo.getString("type");
			String lCacheKey = StrUtils.getHash(lUrl);
			// The entry for this URL must already be in the cache, since its file is used
			// directly.
			CachedFile lCachedFile = CacheUtils.getFileFromCache(mContext, lCacheKey);
			String lFilePath = lCachedFile.file.getAbsolutePath();
			// Strips the last path segment to get the cache folder: /x/cache/ab12 gives /x/cache.
			lFilePath = lFilePath.substring(0, lFilePath.lastIndexOf(File.separator));
			String lMimeType = "text/html";
			if (lType.equals("excel")) {//excel
				lMimeType = "application/vnd.ms-excel";
			}else if (lType.equals("pdf")) {//pdf
				lMimeType = "application/pdf";
			}else if (lType.equals("zip")) {//zip
				lMimeType = "application/zip";
			}
			File lFileToOpen = new File(lFilePath + File.separator + lFileName);
			// The canonical-path check rejects names such as ../other that would move the file out
			// of the cache folder. The rename runs only after the check passes, and nothing opens
			// if either step fails.
			if (isInsideFolder(new File(lFilePath), lFileToOpen) && lCachedFile.file.renameTo(lFileToOpen)) {
				Intent lIntent = new Intent(Intent.ACTION_VIEW);
				lIntent.setDataAndType(FileUtils.getUriForFile(mContext, lFileToOpen), lMimeType);
				lIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mContext.startActivity(lIntent);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Canonicalizes both paths and tests the prefix with a trailing separator, so /data/cache2/f
	 * is not counted as inside /data/cache. Returns false if canonicalization throws.
	 */
	private static boolean isInsideFolder(File pFolder, File pFile) {
		try {
			String lFolderPath = pFolder.getCanonicalPath();
			String lPath = pFile.getCanonicalPath();
			return lPath.startsWith(lFolderPath.endsWith(File.separator) ? lFolderPath : lFolderPath + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds the stored callback id to the page result and forwards it. It returns without posting
	 * while the id is still -1, and JSON errors are dropped silently.
	 */
	public void onChildBrowserPageLoaded(JSONObject pLoadedResult) {
		if(pageLoadedCallback == -1){
			return;
		}
		try {
			pLoadedResult.put("callback", pageLoadedCallback);
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_BROWSER_PAGE_LOADED_CALLBACK, pLoadedResult));
		} catch (JSONException e) {}
	}

	/**
	 * Same rules as the loaded event, using the fail callback id.
	 */
	public void onChildBrowserPageFailed(JSONObject pFailedObj) {
		if(pageFailedCallback == -1){
			return;
		}
		try {
			pFailedObj.put("callback", pageFailedCallback);
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_BROWSER_PAGE_FAILED_CALLBACK, pFailedObj));
		} catch (JSONException e) {}
	}

	/**
	 * Builds its own payload holding only the cancel callback id.
	 */
	public void onChildBrowserPageCancelled() {
		if(pageCancelledCallback == -1){
			return;
		}
		try {
			JSONObject lObj = new JSONObject();
			lObj.put("callback", pageCancelledCallback);
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_BROWSER_PAGE_CANCELLED_CALLBACK, lObj));
		} catch (JSONException e) {}
	}

	/**
	 * Stores the three page callbacks, then starts DrawingActivity with the URL as PlayURL and
	 * inheritParentJavaBridge set. A null argument or a missing url does nothing. Every open
	 * overwrites the ids, so only the latest child browser's callbacks are used.
	 */
	public void openChildBrowser(String pUrlInfo) {
		if(pUrlInfo != null){
			try {
				JSONObject lUrlInfo = new JSONObject(pUrlInfo);
				String lUrl = lUrlInfo.getString("url");
				pageLoadedCallback = lUrlInfo.optInt("loadCallback");
				pageFailedCallback = lUrlInfo.optInt("failCallback");
				pageCancelledCallback = lUrlInfo.optInt("cancelCallback");
				Intent lIntent = new Intent(mContext, DrawingActivity.class);
				lIntent.putExtra("Focusable", true);
				lIntent.putExtra("inheritParentJavaBridge", true);
				lIntent.putExtra("PlayURL", lUrl);
				mContext.startActivity(lIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finishes the most recent IDrawingActivity reported by the lifecycle monitor, if there is
	 * one.
	 */
	public void closeChildBroser(){
		IDrawingActivity lDrawingActivity = LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(IDrawingActivity.class);
		if(lDrawingActivity != null){
			lDrawingActivity.finish();
		}
	}

	public void exitApplication(String userResult) {
		exitApp(mContext, userResult);
	}

	public static void exitApp(Context pContext) {
		exitApp(pContext, null);
	}

	/**
	 * Casts the context to Activity, so a non-Activity context throws ClassCastException. A
	 * drawing activity has its helper cleaned up before finish. A non-empty userResult is returned
	 * to the calling activity as RESULT_OK with extra "userResult"; null or empty leaves the
	 * result unset.
	 */
	public static void exitApp(Context pContext, String userResult) {
		Activity lContext = (Activity) pContext;
		if (lContext instanceof IDrawingActivity) {
			((IDrawingActivity) lContext).getActivityHelper().cleanup();
		}

		if (userResult != null && !userResult.equals("")) {
			Intent intent = new Intent();
			intent.putExtra("userResult", userResult);
			lContext.setResult(Activity.RESULT_OK, intent);
		}

		lContext.finish();
	}

	/**
	 * The callback key is required: without it nothing is posted and the JSONException is
	 * swallowed.
	 */
	public void getDeviceInfo(String pParamObj) {
		try {
			JSONObject lJsonObj = new JSONObject(pParamObj);
			JSONObject lResultObj = new JSONObject();
			lResultObj.put("callback", lJsonObj.getString("callback"));
			lResultObj.put("result", DeviceInfo.getFullDeviceInfo(mContext));
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_GET_DEVICE_INFO_CALLBACK, lResultObj));
		} catch (JSONException e) {
		}
	}

	/**
	 * Same rules as getDeviceInfo, with the device-id info as the result.
	 */
	public void getDeviceId(String pParamObj) {
		try {
			JSONObject lJsonObj = new JSONObject(pParamObj);
			JSONObject lResultObj = new JSONObject();
			lResultObj.put("callback", lJsonObj.getString("callback"));
			lResultObj.put("result", DeviceInfo.getDeviceIdInfo(mContext));
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_GET_DEVICE_ID_CALLBACK, lResultObj));
		} catch (JSONException e) {
		}
	}

	/**
	 * A url ending in .apk is downloaded through NetworkTask, passing 60, localized progress texts
	 * and the expected fileSize. On success the package installer is launched; on error a
	 * localized alert is shown. Any other url, an empty one included, goes to launchUriActivity.
	 */
	public void installApplicationUpdate(String pParamObj) {
		Utils.NetworkResultListener lResultListener = new Utils.NetworkResultListener() {
			@Override
			public void onProgressChanged(int progress) {
				// do nothing
			}

			@Override
			public void onError(int errCode, long bytesReceived) {
				AlertDialog.Builder lAlertDialog = new AlertDialog.Builder(mContext);
				lAlertDialog.setMessage(Localization.getLocalizedText(mContext, "ErrorUpdate"));
				lAlertDialog.show();
			}

			@Override
			public void onDataLoaded(Context pContext, String filePath) {
				// Renames the download to new_version.apk in the same folder and opens it with the
				// APK MIME type, using a read grant on the FileUtils URI.
				File lOldFile = new File(filePath);
				File lNewFile = new File(lOldFile.getParentFile(), "new_version.apk");
				lOldFile.renameTo(lNewFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(FileUtils.getUriForFile(mContext, lNewFile), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mContext.startActivity(intent);
			}
		};
		try {
			JSONObject lJsonObj = new JSONObject(pParamObj);
			String lUrl = lJsonObj.optString("url");
			if(lUrl.endsWith(".apk")){
				int lFileSize = lJsonObj.optInt("fileSize");
				if (lUrl.length() > 0) {
					new NetworkTask(mContext, lUrl, 60, Localization.getLocalizedText(mContext, "PleaseWait"), Localization.getLocalizedText(mContext, "LoadingUpdate"),
							lResultListener, lFileSize, null).execute();
				}
			}else {
				launchUriActivity(lUrl);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Returns a new random (version 4) UUID string on each call.
	 */
	public String getGUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * pCookieInfo is the URL whose cookies are blanked rather than removed. Example: "a=1; b=2"
	 * splits into "a=1" and " b=2", and each name is set again as a= and b= with an empty value.
	 * createInstance sets up the CookieSyncManager that sync later uses.
	 */
	public void clearCookie(String pCookieInfo) {
		CookieSyncManager.createInstance(mContext);
		CookieManager lCookieManager = CookieManager.getInstance();

		String lCookieStr = lCookieManager.getCookie(pCookieInfo);
		if (lCookieStr != null && !lCookieStr.equals("")) {
			String[] lCookieItems = lCookieStr.split(";");
			if (lCookieItems.length > 0) {
				for (int i = 0; i < lCookieItems.length; i++) {
					String[] values = lCookieItems[i].split("=");
					lCookieManager.setCookie(pCookieInfo, values[0].trim() + "=");
				}
				CookieSyncManager.getInstance().sync();
			}
		}
	}

	/**
	 * getString only checks that callback exists. The whole input object is returned with data
	 * added. The bitmap is sized to pContentView but draws its root view, and the PNG is
	 * Base64-encoded without line breaks. The view must already be laid out, since a zero width or
	 * height makes createBitmap throw.
	 */
	public void getScreenshot(View pContentView, String pCallbackInfo) {
		try {
			JSONObject lCallbackObj = new JSONObject(pCallbackInfo);
			lCallbackObj.getString("callback");

			Bitmap lBitmap = Bitmap.createBitmap(pContentView.getWidth(), pContentView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas lCanvas = new Canvas(lBitmap);
			pContentView.getRootView().draw(lCanvas);
			ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
			lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lByteArrayOutputStream);
			lCallbackObj.put("data", Base64.encodeToString(lByteArrayOutputStream.toByteArray(), Base64.NO_WRAP));
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_GET_SCREENSHOT_CALLBACK, lCallbackObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when parsing or startActivity throws, for example when no app handles the URI.
	 */
	private boolean launchUriActivity(String pUri){
		boolean lFlag = true;
		try {
			Uri lUri = Uri.parse(pUri);
			Intent intent = new Intent(Intent.ACTION_VIEW, lUri);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			lFlag = false;
		}

		return lFlag;
	}

	/**
	 * Stores the callback id before launching so onUriLaunchFinished can report later. If the
	 * launch fails, failure is reported at once with errorCode 1.
	 */
	public void launchUri(String pLaunchUriParms) {
		try {
			JSONObject lLaunchUriObj = new JSONObject(pLaunchUriParms);
			launchUriCallback = lLaunchUriObj.getInt("callback");
			String lUri = lLaunchUriObj.getString("uri");
			Log.d("DeviceAPI", "launchUri: " + lUri);
			if (!launchUriActivity(lUri)) {
				onUriLaunchFinished(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the returning URI's host to errorCode: line_confirm gives 0, and line_cancel or a null
	 * URI gives 1. Any other host leaves result as an empty object. Uses the last id stored by
	 * launchUri.
	 */
	public void onUriLaunchFinished(Uri pUri){
		try {
			JSONObject lResultObj = new JSONObject();
			if(pUri != null){
				if (pUri.getHost().equals("line_confirm")) {
					lResultObj.put("errorCode", 0);
				}else if (pUri.getHost().equals("line_cancel")) {
					lResultObj.put("errorCode", 1);
				}
			}else {
				lResultObj.put("errorCode", 1);
			}

			JSONObject lLaunchUriObj = new JSONObject();
			lLaunchUriObj.put("callback", launchUriCallback);
			lLaunchUriObj.put("result", lResultObj);
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_LAUNCH_URI_CALLBACK, lLaunchUriObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes a one-element tag list holding spid to PushManager.setTags, then posts the parsed
	 * input unchanged as the callback payload.
	 */
	public void changeApplicationSpid(String pParamObj) {
		try {
			JSONObject lJsonObj = new JSONObject(pParamObj);
			String lSpid = lJsonObj.getString("spid");
			Log.d("DeviceAPI", "change application spid to: " + lSpid);
			List<String> lTagList = new ArrayList<>();
			lTagList.add(lSpid);
			PushManager.setTags(mContext, lTagList);
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_CHANGE_APP_SPID_CALLBACK, lJsonObj));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
