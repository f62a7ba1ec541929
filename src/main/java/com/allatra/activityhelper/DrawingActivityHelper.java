/*
 * Hosts a full-screen WebView page inside an Activity, which forwards its lifecycle, key, back and
 * result callbacks to this helper. onCreate reads intent extras, finishes at once for URI
 * launches, builds the layout and splash, configures the WebView and its JavaScript interfaces,
 * creates or reuses a JavaBridge, then loads the start URL either immediately or once the splash's
 * readiness observer fires. onResume and onPause hand the engine and audio listeners to
 * LibCommonsCore and pause or resume media through the bridge, while onActivityResult routes
 * results by request code. Most other methods read webView and javaBridge, which are assigned in
 * onCreate.
 */
package com.allatra.activityhelper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allatra.PushNotificationManager;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.bridge.LibCommonsBridge;
import com.allatra.commons.jsengine.WebViewEngine;
import com.allatra.commons.utils.CallbackUtils;
import com.allatra.commons.utils.valueobserver.OneTimeValueObserver;
import com.allatra.commons.utils.valueobserver.ValueObserver;
import com.allatra.helper.Utils;
import com.allatra.libqoocotalk.R;
import com.allatra.libsocial.LibSocialBridge;
import com.allatra.libui.animation.AnimatorFinishListener;
import com.allatra.libui.bridge.LibUIBridge;
import com.allatra.libui.utils.UIUtils;
import com.allatra.platformapi.JavaBridge;
import com.allatra.qasar.QasarBridge;
import com.allatra.service.Settings;
import com.allatra.splash.Splash;
import com.allatra.view.RootResizeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;

import timber.log.Timber;

public class DrawingActivityHelper {

    /**
     * Request codes matched in onActivityResult: RUN_URL pairs with destroyCallback, TAKE_PICTURE
     * and PICK_IMAGE go to the image picker API, and FILE_CHOOSER and CAMERA_CHOOSER are parsed as
     * WebView file chooser results.
     */
    public static final int REQUEST_CODE_RUN_URL = 100;
    public static final int REQUEST_CODE_TAKE_PICTURE = 101;
    public static final int REQUEST_CODE_PICK_IMAGE = 102;
    public static final int REQUEST_CODE_FILE_CHOOSER = 103;
    public static final int REQUEST_CODE_CAMERA_CHOOSER = 104;
    public static final String TAG = "WIGActivity";
    public static final String URL_PARAMS_KEY = "urlParams";
    /**
     * The three PARAM_ keys are intent extras read in initWebView that control how page progress
     * is shown and when the splash is hidden.
     */
    public static final String PARAM_PROGRESS_LIMIT = "WebViewProgressLimit";
    public static final String PARAM_DISPLAY_SPLASH = "WebViewDisplaySplash";
    public static final String PARAM_PROGRESS_HIDE_MANAGED_BY_JS = "WebViewProgressHideManagedByJS";
    public static final String PARAM_REQUIRES_COCOS = "requiresCocos";
    private final Activity activity;
    private RootResizeLayout root;
    private WebViewEngine webView;
    private boolean cocosDisplayed = false;
    private ProgressBar progressBar;
    private View splashCover;
    private boolean isLauncherActivity = false;
    private boolean stopSoundsOnPause;
    /**
     * Set by startActivityForResult from the outgoing intent and consumed once in
     * onActivityResult. A value of -1 or 0 means no callback is pending.
     */
    private int destroyCallback = -1;
    /**
     * Callback id received from the launching intent, exposed through getDestroyCallback.
     */
    private int prevDestroyCallback = -1;
    private Splash splash;
    private TextView noConnectionView;
    private boolean displaySplash;
    /**
     * Percentage of the bar that page loading fills in splash mode. The default is 100, read from
     * the intent.
     */
    private int progressLimit;
    private boolean progressHideManagedByJS;
    private JavaBridge javaBridge;
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathsCallback;
    private QasarBridge qasarBridge;

    /**
     * Hooks default to no-ops, and canHandleBack to false, so a host only sets the ones it needs.
     */
    private Action0 onPreInitUI = CallbackUtils.EMPTY_CALLBACK;
    private Action0 onPostInitUI = CallbackUtils.EMPTY_CALLBACK;
    private Action0 backFunc = CallbackUtils.EMPTY_CALLBACK;
    private Func0<Boolean> canHandleBack = () -> false;
    /**
     * When true, this activity is a child browser: it reuses the previous JavaBridge, loads
     * PlayURL verbatim, and reports loads, errors and cancellation to that bridge.
     */
    private boolean inheritParentJavaBridge;
    /**
     * One-shot receiver of the next activity result; it is cleared after one message.
     */
    private Handler resultHandler = null;

    public DrawingActivityHelper(final Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Order matters: normalizeIntent sets isLauncherActivity before restoreTheme reads it, and the
     * theme is set before activityOnCreate so the activity's views are built with it.
     */
    public void onCreate(final Bundle savedInstanceState, final Action1<Bundle> activityOnCreate) {
        final Intent intent = normalizeIntent();
        detectAndSetOrientation();
        restoreTheme();
        activityOnCreate.call(savedInstanceState);

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Uri data = intent.getData();

        prevDestroyCallback = intent.getIntExtra("prevDestroyCallback", -1);
        stopSoundsOnPause = intent.getBooleanExtra("StopSoundsOnPause", false);
        inheritParentJavaBridge = intent.getBooleanExtra("inheritParentJavaBridge", false);
        final String splashId = intent.getStringExtra("SPLASH_ID");
        final boolean keepSplash = intent.getBooleanExtra("KEEP_SPLASH", false);
        // Handed to Splash. In splash mode the URL load waits until this observer delivers a
        // value.
        final ValueObserver<Boolean> webViewReady = new OneTimeValueObserver<>();
        // An intent carrying data is a URI callback for an earlier bridge: the activity finishes
        // and no UI or WebView is set up.
        if (checkLaunchingURI(data)) {
            return;
        }
        onPreInitUI.call();
        initUI(webViewReady, splashId, keepSplash);
        onPostInitUI.call();
        PushNotificationManager.register();
        // Must follow initUI, because webView comes from the inflated layout.
        initWebView(intent);
        final String runUrl;
        // A standalone page gets a fresh bridge bound to this WebView and a URL built by parseUrl.
        // A child browser takes the last bridge and the raw PlayURL extra.
        if (!inheritParentJavaBridge) {
            runUrl = parseUrl(intent);
            javaBridge = JavaBridge.getInstance(activity, webView);
            javaBridge.setVideoLayout(root);
        } else {
            javaBridge = JavaBridge.getLastInstance();
            runUrl = intent.getStringExtra("PlayURL");
        }
        if (displaySplash) {
            webViewReady.addListener(state -> loadUrl(runUrl));
        } else {
            loadUrl(runUrl);
        }
    }

    /**
     * Makes this WebView the active JS engine and routes audio results into JS via
     * performCallback. The javascript: URL calls window.onResume only if the page defines it.
     */
    public void onResume() {
        LibCommonsCore.getJSEngineCore().registerEngine(webView);
        LibCommonsCore.getAudioCore().registerResultListeners((snIndex, id) -> javaBridge.performCallback(snIndex, String.valueOf(id)), javaBridge.getStrAudioCallback());
        // When sounds were released on pause rather than paused, there is nothing to resume.
        if (!stopSoundsOnPause) {
            javaBridge.getJavaScriptInterface().resumeAllAudio();
        }
        javaBridge.resumeAllVideo();
        webView.loadUrl("javascript: window.onResume && window.onResume();");
        javaBridge.getDeviceAPI().onResumePressed();
    }

    /**
     * Mirrors onResume: it unregisters the engine, clears the audio listeners with nulls, notifies
     * the page, and either releases or pauses audio depending on StopSoundsOnPause.
     */
    public void onPause() {
        LibCommonsCore.getJSEngineCore().unregisterEngine();
        LibCommonsCore.getAudioCore().registerResultListeners(null, null);
        webView.loadUrl("javascript: window.onPause && window.onPause();");
        javaBridge.getQasarAPI().stopRecognizing();
        if (stopSoundsOnPause) {
            javaBridge.releaseAllAudio();
        } else {
            javaBridge.getJavaScriptInterface().pauseAllAudio();
        }
        javaBridge.pauseAllVideo();
        javaBridge.getDeviceAPI().onPausePressed();
    }

    public void onDestroy() {
        cleanup();
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Timber.v("WIGActivity.onActivityResult %s %s", requestCode, resultCode);

        // A pending destroyCallback handles a RUN_URL result: the child's "userResult" extra, or
        // "" without an intent, goes to qasarBridge, then the id is reset so it fires once.
        if ((destroyCallback > 0) && (requestCode == REQUEST_CODE_RUN_URL)) {
            final String userResult = intent != null ? intent.getStringExtra("userResult") : "";
            qasarBridge.sendCallback(destroyCallback, userResult);
            destroyCallback = -1;
        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE || requestCode == REQUEST_CODE_PICK_IMAGE) {
            javaBridge.getImagePickerAPI().resultCallback(requestCode, resultCode, intent);
        } else if (requestCode == REQUEST_CODE_FILE_CHOOSER || requestCode == REQUEST_CODE_CAMERA_CHOOSER) {
            // The chooser result becomes a Uri array for the page's file input. The callback is
            // cleared after delivery so it is answered only once.
            final Uri[] results = android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            if (filePathsCallback != null) {
                filePathsCallback.onReceiveValue(results);
                filePathsCallback = null;
            }
        }
        // Runs whatever branch was taken above. The message carries what=RESULT_OK,
        // arg1=resultCode, arg2=requestCode and obj=intent.
        if (resultHandler != null) {
            Timber.v("WIGActivity sends message");
            resultHandler.sendMessage(resultHandler.obtainMessage(Activity.RESULT_OK, resultCode, requestCode, intent));
            resultHandler = null;
        }
    }

    /**
     * Only key-down events for DPAD_UP through DPAD_CENTER (codes 19 to 23) and ENTER reach the
     * page, as decimal strings, e.g. DPAD_LEFT becomes "21". Nothing is consumed, and other keys
     * are ignored.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER)
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                Timber.tag("dispathKeyEvent").i("keyCode: " + keyCode);
                javaBridge.getDeviceAPI().onDeviceKeyPressed(String.valueOf(keyCode));
            }
        }
    }

    /**
     * Starts nothing; the caller launches the activity. Only the "destroyCallback" extra is
     * recorded, with -1 when absent, for onActivityResult.
     */
    public void startActivityForResult(final Intent intent) {
        destroyCallback = intent.getIntExtra("destroyCallback", -1);
    }

    public void onBackPressed() {
        Timber.d("onBackPressed");
        back();
    }

    public int getFragmentRootId() {
        return R.id.root;
    }

    /**
     * Decision order: a host that can handle back runs backFunc alone; presses are ignored until
     * the page's back callback is ready; a child browser reports cancellation and then runs
     * backFunc; otherwise the page's onBack returning true consumes the press, and false falls
     * through to backFunc.
     */
    public void back() {
        Timber.d(TAG + "::onBack called");
        if (canHandleBack.call()) {
            backFunc.call();
            return;
        } else if (!javaBridge.getDeviceAPI().isBackCallbackReady()) {
            return;
        } else if (inheritParentJavaBridge) {
            javaBridge.getDeviceAPI().onChildBrowserPageCancelled();
        } else if (javaBridge.getDeviceAPI().onBack()) {
            return;
        }
        backFunc.call();
    }

    /**
     * Builds the start URL and stores the URL params in default SharedPreferences. LocalURL is
     * returned unchanged. A PlayURL starting with "http" is used as is. Any other PlayURL is
     * prefixed with the API host and gets the major version, e.g. "/game" with version 3 gives
     * urlBase + "/game?v=3". With neither extra the result is "".
     */
    public String parseUrl(final Intent intent) {
        String urlParams = intent.getStringExtra(URL_PARAMS_KEY);
        Timber.d("URL_PARAMS_KEY: %s", urlParams);
        int version = Utils.getMajorVersion(activity);
        String result;

        final String localURL = intent.getStringExtra("LocalURL");
        Timber.d("LocalURL: %s", localURL);
        final String playURL = intent.getStringExtra("PlayURL");
        final String urlBase = Settings.getAPIHost(activity);

        if (localURL != null) {
            result = localURL;
            // With LocalURL, null params become "" first, so params "a?b=1" end as "a?b=1&v=3" and
            // absent params as "?v=3".
            if (urlParams == null) {
                urlParams = "";
            }
            // the version goes into the stored url params, the local URL stays unchanged
            urlParams += ((urlParams.contains("?")) ? "&" : "?") +
                    "v=" + version;
        } else if (playURL != null) {
            if (playURL.startsWith("http")) {
                result = playURL;
            } else {
                result = urlBase + playURL;
                // Picks "&" when the joined URL already has a query, so "/g?x=1" becomes
                // "/g?x=1&v=3".
                result += (result.contains("?")) ? "&" : "?";
                result += "v=" + version;
            }
        } else {
            result = "";
        }

        Timber.d("WIGActivity urlParams: %s", urlParams);

        final SharedPreferences sharedPreference =
                PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = sharedPreference.edit();
        // Written on every call, including null when only PlayURL was given; apply() writes
        // asynchronously.
        editor.putString(URL_PARAMS_KEY, urlParams);
        editor.apply();

        return result;
    }

    /**
     * Fills the part of the bar above progressLimit: with a limit of 60 and progress 50, the bar
     * shows 60 + (int)(50 * 0.4) = 80. With a limit of 100 it always shows 100.
     */
    public void changeProgress(final int progress) {
        if (progressBar != null) {
            final double limit = (100 - progressLimit) / 100.0;
            progressBar.setProgress(progressLimit + (int) (progress * limit));
        }
    }

    /**
     * Also reached from onProgressChanged when page progress alone hits 100 in splash mode.
     */
    public void endProgress() {
        splash.hide();
    }

    /**
     * A null or empty message hides the view. bringToFront keeps it drawn above the WebView.
     */
    public void showNoConnectionView(final String message) {
        noConnectionView.bringToFront();
        noConnectionView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        noConnectionView.setText(message);
    }

    public WebView getView() {
        return webView;
    }

    public JavaBridge getJavaBridge() {
        return javaBridge;
    }

    public boolean isCocosDisplayed() {
        return cocosDisplayed;
    }

    public void setCocosDisplayed(boolean cocosDisplayed) {
        this.cocosDisplayed = cocosDisplayed;
    }

    /**
     * Returns early when initUI never ran, as after a URI launch. Otherwise it blanks the page and
     * frees memory, then swaps webView for a new engine built on the global context and not in the
     * layout, so later calls through this field reach that engine, and finally stops recognition
     * and releases media.
     */
    public void cleanup() {
        Timber.d(TAG + ".cleanup()");
        if (webView == null) {
            return;
        }
        webView.loadUrl("file:///android_asset/cloudapp/empty.html");
        webView.freeMemory();
        webView = new WebViewEngine(LibCommonsCore.getGlobalContext());
        javaBridge.getQasarAPI().stopRecognizing();
        javaBridge.releaseAllAudio();
        javaBridge.releaseAllVideo();
    }

    /**
     * Returns the id received from the launching intent, not the destroyCallback field.
     */
    public int getDestroyCallback() {
        return prevDestroyCallback;
    }

    /**
     * Replaces any earlier handler; onActivityResult uses it for one result only.
     */
    public void registerResultHandler(Handler handler) {
        this.resultHandler = handler;
    }

    public void setOnPreInitUI(Action0 onPreInitUI) {
        this.onPreInitUI = onPreInitUI;
    }

    public void setOnPostInitUI(Action0 onPostInitUI) {
        this.onPostInitUI = onPostInitUI;
    }

    public void setBackFunc(Action0 backFunc) {
        this.backFunc = backFunc;
    }

    public void setCanHandleBack(Func0<Boolean> canHandleBack) {
        this.canHandleBack = canHandleBack;
    }

    public RootResizeLayout getRoot() {
        return root;
    }

    public Splash getSplash() {
        return splash;
    }

    /**
     * Splash mode defers to the splash; otherwise the plain progress bar is shown, if the layout
     * has one.
     */
    public void showProgressView() {
        if (displaySplash) {
            splash.showOnReady();
        } else if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The launcher cover fades over 250 ms and is then set GONE so it stops taking space. A child
     * browser leaves the inherited bridge's base URL as the parent set it.
     */
    public void loadUrl(final String url) {
        splashCover.animate().alpha(0).setDuration(250).setListener(new AnimatorFinishListener(animation -> splashCover.setVisibility(View.GONE))).start();

        if (!inheritParentJavaBridge) {
            javaBridge.setBaseUrl(url);
        }
        Timber.d("PlatformAPI run URL:%s", url);
        webView.loadUrl(url);
    }

    /**
     * Launcher intents are swapped for the one from Settings.getLimAppIntent and flag
     * isLauncherActivity, which restoreTheme and initUI read later.
     */
    private Intent normalizeIntent() {
        Intent intent = activity.getIntent();

        if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            intent = Settings.getLimAppIntent(activity, intent);
            isLauncherActivity = true;
        }

        return intent;
    }

    /**
     * Reads the activity's own intent, not the normalized one, so ForceLandscape comes from the
     * launch intent. Without it the screen is locked to portrait.
     */
    private void detectAndSetOrientation() {
        boolean isLandscape = activity.getIntent().getBooleanExtra("ForceLandscape", false);
        activity.setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void restoreTheme() {
        activity.setTheme(R.style.AllatraTheme);
        if (isLauncherActivity) {
            UIUtils.setStatusBarColor(activity, R.color.splash);
        }
    }

    /**
     * Only a launcher activity keeps the splash cover, which loadUrl fades out later.
     */
    private void initUI(ValueObserver<Boolean> webViewReady, String splashID, boolean keepSplash) {
        activity.setContentView(R.layout.activity_wig_full);
        root = (RootResizeLayout) activity.findViewById(R.id.root);
        webView = (WebViewEngine) activity.findViewById(R.id.webview);
        splashCover = activity.findViewById(R.id.splash_cover);
        progressBar = (ProgressBar) activity.findViewById(R.id.progress);
        noConnectionView = (TextView) activity.findViewById(R.id.no_connection_view);
        splash = new Splash(activity, webViewReady, splashID, keepSplash);
        if (!isLauncherActivity) {
            splashCover.setVisibility(View.GONE);
        }
    }

    /**
     * Any URI is treated as a callback: the last bridge, if there is one, is told the launch
     * finished, and the caller stops because the activity finishes. The last bridge is also
     * assigned to javaBridge here.
     */
    private boolean checkLaunchingURI(final Uri data) {
        if (data == null) {
            return false;
        }
        javaBridge = JavaBridge.getLastInstance();
        if (javaBridge != null) {
            javaBridge.getDeviceAPI().onUriLaunchFinished(data);
        }
        activity.finish();
        return true;
    }

    /**
     * Reads the progress and splash settings before showProgressView needs them. Zoom is off,
     * JavaScript and DOM storage are on, and overview mode and wide viewport default to true
     * unless the intent overrides them.
     */
    private void initWebView(Intent intent) {
        progressLimit = intent.getIntExtra(PARAM_PROGRESS_LIMIT, 100);
        displaySplash = intent.getBooleanExtra(PARAM_DISPLAY_SPLASH, false);
        progressHideManagedByJS = intent.getBooleanExtra(PARAM_PROGRESS_HIDE_MANAGED_BY_JS, false);

        final boolean loadWithOverviewMode = intent.getBooleanExtra("LoadWithOverviewMode", true);
        final boolean useWideViewPort = intent.getBooleanExtra("UseWideViewPort", true);
        Timber.d("WebView params: LoadWithOverviewMode=%s useWideViewPort=%s", loadWithOverviewMode, useWideViewPort);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(loadWithOverviewMode);
        settings.setUseWideViewPort(useWideViewPort);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);


        // Each bridge is exposed to page scripts under the given global name; qasarBridge is also
        // kept for delivering destroy callbacks.
        qasarBridge = new QasarBridge(webView);
        webView.addJavascriptInterface(qasarBridge, "qasarBridge");
        webView.addJavascriptInterface(new LibUIBridge(), "libUIBridge");
        webView.addJavascriptInterface(new LibCommonsBridge(), "libCommonsBridge");
        webView.addJavascriptInterface(new LibSocialBridge(), "libSocialBridge");

        showProgressView();

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                if (progressBar == null) {
                    return;
                }
                // Shows the bar again when a new load starts after an earlier load hid it at 100.
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // In splash mode page progress fills 0 to progressLimit, e.g. a limit of 60 turns
                // 100 into 60. Auto-hiding therefore happens only when the scaled value is exactly
                // 100, and never when JS manages hiding.
                if (displaySplash) {
                    final double limit = progressLimit / 100.0;
                    final int progress = (int) (newProgress * limit);
                    progressBar.setProgress(progress);
                    if (!progressHideManagedByJS && progress == 100) {
                        endProgress();
                    }
                } else {
                    progressBar.setProgress(newProgress);

                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onShowFileChooser(
                    final WebView webView, final ValueCallback<Uri[]> filePathCallback,
                    final WebChromeClient.FileChooserParams fileChooserParams) {
                // Stored before launching so onActivityResult can answer it. Returning false after
                // a failed launch tells WebView the callback will not be invoked.
                DrawingActivityHelper.this.filePathsCallback = filePathCallback;
                final Intent intent = fileChooserParams.createIntent();
                try {
                    activity.startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);
                    return true;
                } catch (final Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        // The WebView is made non-focusable unless the "Focusable" extra is true.
        if (!intent.getBooleanExtra("Focusable", false)) {
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
        }
    }

    /**
     * Logs page events; only in child-browser mode does it report errors and navigations to the
     * parent bridge.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            Timber.v("onPageFinished: %s", url);
        }

        @Override
        public void onReceivedError(
                final WebView view, final int errorCode, final String description, final String failingUrl) {
            Timber.v("onReceivedError: %s %s %s", errorCode, description, failingUrl);
            // Only a child browser reacts: it finishes and sends
            // {"result":{"errorCode","errorMessage","url"}} to the parent bridge.
            if (!inheritParentJavaBridge) {
                return;
            }
            activity.finish();
            try {
                final JSONObject error = new JSONObject();
                error.put("errorCode", errorCode);
                error.put("errorMessage", description);
                error.put("url", failingUrl);
                final JSONObject param = new JSONObject();
                param.put("result", error);

                javaBridge.getDeviceAPI().onChildBrowserPageFailed(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            Timber.v("onLoadResource: %s", url);
            super.onLoadResource(view, url);
        }

        @Override
        public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
            Timber.v("onScaleChanged: %s to %s", oldScale, newScale);
            super.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            Timber.v("shouldInterceptRequest: %s", url);
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            Timber.v("shouldOverrideUrlLoading: %s", url);
            // In child mode every navigation is reported as loaded with errorCode 0 before it
            // happens. Loading then proceeds by the default rules.
            if (!inheritParentJavaBridge) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            try {
                final JSONObject error = new JSONObject();
                error.put("errorCode", 0);
                error.put("url", url);
                final JSONObject param = new JSONObject();
                param.put("result", error);

                javaBridge.getDeviceAPI().onChildBrowserPageLoaded(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
