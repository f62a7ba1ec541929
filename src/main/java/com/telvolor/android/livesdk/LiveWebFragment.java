/*
 * Hosts a WebView that loads the lesson URL supplied by a LiveWebController, which it creates and
 * for which it acts as Listener. The URL gets the query map, an auth token and SDK version for the
 * configured base URLs, and the locale. The WebViewClient watches requests for sound-effect URLs
 * and plays them through a LiveSoundPoolPlayer that exists only between onStart and onStop,
 * guarded by playerLock. The session end time starts a countdown whose ticks record the remaining
 * time, and when it finishes inside LiveSessionActivity a dialog appears whose dismissal calls
 * BOUtil.leaveBO. onSessionLeft passes the initial and remaining times to the controller.
 */
package com.telvolor.android.livesdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.belrozo.videobox.confapp.bo.BOUtil;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class LiveWebFragment extends Fragment implements LiveWebController.Listener {
    private LiveWebController controller;

    public static LiveWebFragment newInstance() {
        return new LiveWebFragment();
    }

    /**
     * timeRemaining stays null until the first tick and initialTimeLeft until setupCountdown runs;
     * both are passed on as they are.
     */
    private Long timeRemaining;
    private Long initialTimeLeft;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_live_web, container, false);
    }

    private WebView webview;
    private View webviewErrorView;
    private Button reloadButton;

    private Handler handler = new Handler();
    static final private String CONTEXT = "context";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new controller is made each time a view is created; binding starts at once, and the
        // URL arrives later through onFetchedLessonUrl.
        controller = new LiveWebController(getContext(), null, null, null, this);

        webview = view.findViewById(R.id.contentWebview);

        webview.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.i("intercept", url);
                // The page signals sound effects through request URLs ending in "-<id>"
                if (url.contains("mobile-playSoundEffect-")) {
                    // The text after the last "-" is the id. For example,
                    // ".../mobile-playSoundEffect-100" plays R.raw.correct. A non-numeric suffix
                    // is ignored.
                    String[] arr = url.split("-");
                    try {
                        playSound(Integer.parseInt(arr[arr.length - 1]));
                    } catch (NumberFormatException e) {
                        Log.w("intercept", "Ignoring sound request with a non-numeric id: " + url);
                    }
                }
                // Returning the default result lets the WebView load the request normally, so
                // spotting a sound does not hold it up.
                return super.shouldInterceptRequest(view, url);
            }

                        @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("error", "" + errorCode + " " + description);
                // The overlay is shown only when the failing URL is the page's own URL; errors on
                // sub-resources are ignored.
                if (view != null && view.getUrl() != null && view.getUrl().equals(failingUrl)) {
                    webviewErrorView.setVisibility(View.VISIBLE);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);

            }
        });

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);

        // Assigned after the client is set but before any load, which happens only in
        // onFetchedLessonUrl.
        webviewErrorView = view.findViewById(R.id.webviewErrorView);
        reloadButton = view.findViewById(R.id.reloadWebviewButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebView webView = LiveWebFragment.this.webview;

                webView.reload();
                // The overlay is hidden on reload and is shown again only if onReceivedError fires
                // for the page URL.
                webviewErrorView.setVisibility(View.GONE);
            }
        });
    }

        void onSessionLeft() {
        controller.onSessionLeft(initialTimeLeft, timeRemaining);
    }

    @Override
    public void onFetchedLessonUrl(String url, Locale locale, Map<String, String> queryMap, String token, String version) {
            // Returns once the fragment is detached, because getString below needs an attached
            // context.
            if (!isAdded()) return;
            // The separator is "?" when the URL has no query, "&" when it has one that does not
            // end in "&", and empty when it ends in "&".
            String uri = "?";
            if (url.contains("?")) {
                if (!url.endsWith("&")) {
                    uri = "&";
                } else {
                    uri = "";
                }
            }
            if (queryMap != null) {
                // Each entry is appended unencoded as key=value followed by "&", in the map's
                // iteration order.
                for (Map.Entry<String, String> entry : queryMap.entrySet()) {
                    uri += entry.getKey() + "=" + entry.getValue() + "&";
                }
            }
            // The token and version are added only when the URL starts with one of the two
            // configured base URLs.
            if (url.startsWith(getString(R.string.sandbox_base_url)) || url.startsWith(getString(R.string.production_base_url))) {
                uri += "authToken=" + token + "&sdkVersion=" + version + "&";
            }
            // The locale always comes last with no trailing "&"; for example, "lesson?a=1" with
            // the map {b=2} and en_US, outside the base URLs, becomes
            // "lesson?a=1&b=2&locale=en_US".
            uri += "locale=" + locale.toString();
            if (webview != null) {
                webview.loadUrl(url + uri);
            }

    }

    @Override
    public void onFetchedSessionEndAt(Date date) {
        // Every fetch calls setupCountdown, but only the first one creates a timer.
        setupCountdown(date);
    }

    @Override
    public void onFetchSessionRequestFailure(LiveSDKException cause) {
        Log.e("LiveWebFragment", "An error occurred when fetching the session request", cause);
    }

    private LiveSoundPoolPlayer player;
    private final Object playerLock = new Object();

    void playSound(Integer id) {
        if (id == null) return;
        synchronized (playerLock) {
            // The player exists only between onStart and onStop; sound requests outside that
            // window are dropped. The lock is needed because shouldInterceptRequest runs on a
            // WebView worker thread while onStart and onStop run on the main thread.
            if (player == null) return;
            // Ids other than 100 and 25 play nothing.
            switch (id) {
                case 100:
                    player.playShortResource(R.raw.correct);
                    break;
                case 25:
                    player.playShortResource(R.raw.error);
                    break;
            }
        }
    }

        private CountDownTimer countdownTimer;

    void setupCountdown(Date endAt) {
        // Computed before the guard, so a later end time updates initialTimeLeft even though the
        // running timer is kept; an end 60000 ms away gives 60000, counted down in 1000 ms ticks.
        initialTimeLeft = endAt.getTime() - new Date().getTime();
                if (countdownTimer != null) return;
        countdownTimer = new CountDownTimer(initialTimeLeft, 1000) {
                    public void onTick(long millisUntilFinished) {
                        timeRemaining = millisUntilFinished;
            }
                    public void onFinish() {

                        // The timer can finish after the fragment is detached; in that case
                        // nothing is shown and countdownTimer keeps its value.
                        if (getActivity() == null || !isAdded()) return;
                        countdownTimer = null;
                        // The dialog appears only when the host activity is a LiveSessionActivity.
                        if (getActivity() instanceof LiveSessionActivity) {
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.endedTitle)
                                    .setMessage(R.string.endedMessage)
                                    .setPositiveButton(R.string.zm_btn_ok, new DialogInterface.OnClickListener() {
                                        // The button does nothing itself; clicking it dismisses
                                        // the dialog, which fires the dismiss listener.
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                                    .create();
                            // leaveBO runs on any dismissal, whether by the button, back or a
                            // touch outside.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                                            BOUtil.leaveBO();
                        }
                    });
                            dialog.show();

                }
        }
    };
    countdownTimer.start();
}

        @Override
    public void onStart() {
        super.onStart();
        synchronized (playerLock) {
            // A new player is made on each start and paired with release in onStop.
            player = new LiveSoundPoolPlayer(getActivity());
        }
    }

    @Override
    public void onStop() {
        synchronized (playerLock) {
            player.release();
            player = null;
        }
        super.onStop();
    }

        @Override
    public void onDestroy() {
        // Cancelling stops further onTick and onFinish calls once the fragment is destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // Removes any messages or callbacks still pending on this fragment's handler.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

}
