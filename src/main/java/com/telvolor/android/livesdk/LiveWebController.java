/*
 * Binds to LiveService in the constructor and talks to it through a Messenger. Each request is an
 * Intent whose "methodName" extra names the operation, and a "resultReceiver" extra, when present,
 * carries a ResultReceiver that delivers the reply on uiHandler. Once the connection is up, it
 * asks for the session request (unless one is already cached) and the locale. The session reply is
 * cached in fields and passed to the Listener, which is held through a SoftReference.
 * onSessionLeft sends the session timings, and the binding is released only by doUnbindService.
 */
package com.telvolor.android.livesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({ "deprecation", "FieldCanBeLocal" })
class LiveWebController {

    // Null until the service connects and again after a disconnect; sendIntent drops every request
    // while it is null.
    Messenger mService;
        boolean isBound = false;

        private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            mService = new Messenger(service);
                Log.i("service", "connected");
            // Both requests go out as soon as the Messenger exists, because sendIntent drops
            // anything sent before this point.
            getSessionRequest();
            getLocale();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    private void doBindService() {
                // Establish a connection with the service.
        context.bindService(new Intent(context,
                LiveService.class), connection, Context.BIND_AUTO_CREATE);
        // Records that a bind was requested, so doUnbindService calls unbindService at most once
        // for each bind.
        isBound = true;
                Log.i("service", "bind");
    }

    void doUnbindService() {
        // Detach our existing connection.
        if (isBound) {
            context.unbindService(connection);
            isBound = false;
                        Log.i("service", "unbind");
        }
    }

    // The Intent travels in the Message's obj field; when there is no connection, or send throws
    // RemoteException, the request is dropped without notice and no reply arrives.
    private void sendIntent(Intent intent) {
        if (mService != null) {
            Message msg = Message.obtain();
            msg.obj = intent;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    private void getSessionRequest() {
        // The service is asked only while nothing is cached; after that, a reconnection feeds the
        // cached values straight to the listener.
        if (sessionRequest == null) {
                sendIntent(
                        new Intent(context, LiveService.class)
                                .putExtra("methodName", "getSessionRequest")
                                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(uiHandler) {
                                        @Override
                                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                                                super.onReceiveResult(resultCode, resultData);

                                                switch (resultCode) {
                                                        case LiveService.RESULT_SUCCESS:
                                                                // The reply bundle overwrites every cached field,
                                                                // including locale, token and version, even when no
                                                                // session request comes back.
                                                                sessionRequest = (SessionRequest) resultData.getSerializable("sessionRequest");
                                                                locale = (Locale) resultData.getSerializable("locale");
                                                                queryMap = null;
                                                                queryMap = (Map<String, String>) resultData.getSerializable("queryMap");
                                                                token = resultData.getString("token");
                                                                version = resultData.getString("version");

                                                                // When the reply has no session request, the
                                                                // listener is not called and the scheduled end time
                                                                // is left as it was.
                                                                if (sessionRequest != null) {
                                                                        sessionScheduledEndAtOnClient = sessionRequest.getSessionEndAt();
                                                                        sessionType = sessionRequest.sessionType;
                                                                        // The soft reference may already be cleared, in
                                                                        // which case the callbacks are skipped.
                                                                        Listener listener = listenerRef.get();
                                                                        if (listener != null) {
                                                                                // The URL is reported first and then the end time,
                                                                                // in the same order as the cached path below.
                                                                                listener.onFetchedLessonUrl(sessionRequest.learnerSideLessonUrl, locale, queryMap, token, version);
                                                                                listener.onFetchedSessionEndAt(sessionRequest.getSessionEndAt());
                                                                        }
                                                                }
                                                                break;
                                                        case LiveService.RESULT_FAILURE:
                                                                Listener listener = listenerRef.get();
                                                                if (listener != null) {
                                                                        // The cause arrives as a serialized LiveSDKException
                                                                        // under the "cause" key.
                                                                        listener.onFetchSessionRequestFailure((LiveSDKException) resultData.getSerializable("cause"));
                                                                }
                                                                break;
                                                }
                                        }
                                }))
                );

        } else {
            Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onFetchedLessonUrl(sessionRequest.learnerSideLessonUrl, locale, queryMap, token, version);
                listener.onFetchedSessionEndAt(sessionRequest.getSessionEndAt());
            }
        }
    }

    // Only a success reply has an effect: its locale goes to Utils.setLocale with this
    // controller's context, and other result codes are ignored.
    private void getLocale() {
        sendIntent(
                new Intent(context, LiveService.class)
                        .putExtra("methodName", "getLocale")
                        .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(uiHandler) {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                        super.onReceiveResult(resultCode, resultData);

                                        switch (resultCode) {
                                                case LiveService.RESULT_SUCCESS:
                                                        Locale newLocale = (Locale) resultData.getSerializable("locale");
                                                        Utils.setLocale(context, newLocale);
                                                        break;
                                        }
                                }
                        }))
        );

    }

    // Extra keys for the leftSession request; they are visible for tests.
    @VisibleForTesting
    static final String INITIAL_TIME = "initialTime";
    @VisibleForTesting
    static final String TIME_REMAINING  = "timeRemaining";

    // Unlike sendIntent's silent drop, this logs when there is no connection; either time may be
    // null and is put in the Intent as it is.
    void onSessionLeft(Long initialTime, Long timeRemaining) {
            if (mService == null) {
                Log.i("poller", "session left not called");
                return;
            }

        Log.i("poller", "session left");
        sendIntent(
                new Intent(context, LiveService.class)
                        .putExtra("methodName", "leftSession")
                        .putExtra(INITIAL_TIME, initialTime)
                        .putExtra(TIME_REMAINING, timeRemaining)
            );
    }

    private final Context context;

    // Volatile, so reads on another thread see the latest write; only the constructor sets it
    // here.
    volatile Date lastPolledAtOnServer;
    SessionRequest.SessionType sessionType;

    // Starts as the constructor value and is replaced by the end time from each session request
    // reply.
    Date sessionScheduledEndAtOnClient;

    // Cache filled by the session request reply; a non-null sessionRequest marks the cache as
    // filled.
    private SessionRequest sessionRequest;
    private Locale locale;
    private Map<String, String> queryMap;
    private String token;
    private String version;

    /**
     * Soft reference to the listener, so this controller does not keep it alive.
     */
    private SoftReference<Listener> listenerRef;

    // Callbacks run in onReceiveResult on uiHandler, or directly inside onServiceConnected when
    // the values come from the cache.
    interface Listener {
        void onFetchedLessonUrl(String url, Locale locale, Map<String, String> queryMap, String token, String version);
        void onFetchSessionRequestFailure(LiveSDKException cause);
        void onFetchedSessionEndAt(Date date);
    }

    // Service connection callbacks come later on the main thread, so on that thread the
    // assignments below finish before onServiceConnected runs.
    LiveWebController(
        Context context,
            Date lastPolledAtOnServer,
            Date sessionScheduledEndAtOnClient,
            SessionRequest.SessionType sessionType,
        Listener listener
    ) {
        Log.i("service", "init");
            this.context = context;
            doBindService();

        this.lastPolledAtOnServer = lastPolledAtOnServer;
        this.sessionScheduledEndAtOnClient = sessionScheduledEndAtOnClient;
        this.sessionType = sessionType;
        this.listenerRef = new SoftReference<>(listener);
    }

    // Field initializers run before the constructor body, so this Handler exists before any reply;
    // it binds to the looper of the thread that builds the controller.
    private Handler uiHandler = new Handler();
}
