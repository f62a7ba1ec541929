/*
 * Binds to LiveService and talks to it through a Messenger. Each request is an Intent with a
 * "methodName" extra and a ResultReceiver, sent as a Message's obj. Each connection triggers
 * getShouldOpenTestSession. A successful reply chains to either getTestLocale or getLessonLocale,
 * so the order is session type first, then locale. Replies run on uiHandler, apply the locale with
 * Utils.setLocale and reach the listener through a SoftReference. isBound keeps bind and unbind
 * calls paired.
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

import java.lang.ref.SoftReference;
import java.util.Locale;

class LiveSessionController {
    private final Context context;
    /**
     * Null until connected and after a disconnect; sendIntent drops requests while it is null.
     */
    Messenger mService;
    /**
     * A Handler created here runs on the constructing thread's looper, and all ResultReceiver
     * replies are posted there.
     */
    private Handler uiHandler = new Handler();
    boolean isBound = false;
    /**
     * The listener can be cleared by the collector, so each reply checks get() for null before
     * calling it.
     */
    private SoftReference<Listener> listenerRef;

    LiveSessionController(Context context, Listener listener) {
        Log.i("service", "init");
        this.context = context;
        // Binding happens before listenerRef is assigned. When the controller is built on the main
        // thread, as the activity does, the connection callback can only run after the constructor
        // returns, so listenerRef is set by then.
        doBindService();
        listenerRef = new SoftReference<>(listener);
    }

    void doBindService() {
        // Repeated calls while bound do nothing.
        if (isBound) {
            return;
        }
        Intent serviceIntent = new Intent(context, LiveService.class);
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        isBound = true;
        Log.i("service", "bind");
    }

    void doUnbindService() {
        if (isBound) {
            context.unbindService(connection);
            isBound = false;
            Log.i("service", "unbind");
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mService = new Messenger(binder);
            Log.i("service", "connected");
            //get if should open on test mode (audio+video only)
            getShouldOpenTestSession();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * A failed send is dropped without a reply, so the listener then gets no callback for that
     * request.
     */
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

    private void getShouldOpenTestSession() {
        Intent intent = new Intent(context, LiveService.class)
                .putExtra("methodName", "getShouldOpenTestSession")
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(uiHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // A null listener means no callback and, on success, no follow-up locale
                        // request.
                        Listener listener = listenerRef.get();
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                // Defaults to false if the reply has no "shouldOpen" key.
                                boolean shouldOpenTestSession = resultData.getBoolean("shouldOpen", false);
                                if (listener != null) {
                                    listener.onFetchedShouldOpenTestSession(shouldOpenTestSession);
                                    // The locale request depends on the mode: a true answer asks
                                    // for the test locale, a false one for the lesson locale.
                                    if (shouldOpenTestSession) {
                                        getTestLocale();
                                    } else {
                                        getLessonLocale();
                                    }
                                }
                                break;
                            // Failure reports false, so the activity shows the real-session
                            // layout, but no locale is requested. Other result codes are ignored.
                            case LiveService.RESULT_FAILURE:
                                if (listener != null) {
                                    listener.onFetchedShouldOpenTestSession(false);
                                }
                                break;
                        }
                    }

                }));
        sendIntent(intent);
    }

    /**
     * Asks the service's "getLocale" method. On success it applies the locale to the context and
     * then notifies the listener. Any other result code leaves the locale unchanged.
     */
    private void getLessonLocale() {
        Intent intent = new Intent(context, LiveService.class)
                .putExtra("methodName", "getLocale")
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(uiHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                Locale locale = (Locale) resultData.getSerializable("locale");
                                Utils.setLocale(context, locale);
                                Listener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onUpdatedLocale(locale);
                                }
                                break;
                        }

                    }

                }));
        sendIntent(intent);
    }

    /**
     * Same flow as getLessonLocale but calls "getAudioVideoTestLocale"; it is used only after the
     * service reports a test session.
     */
    private void getTestLocale() {
        Intent intent = new Intent(context, LiveService.class)
                .putExtra("methodName", "getAudioVideoTestLocale")
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(uiHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                Locale locale = (Locale) resultData.getSerializable("locale");
                                Utils.setLocale(context, locale);
                                Listener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onUpdatedLocale(locale);
                                }
                                break;
                        }

                    }

                }));
        sendIntent(intent);
    }


    /**
     * Callbacks arrive on uiHandler's thread, in the order session type first, then locale.
     */
    interface Listener {
        void onFetchedShouldOpenTestSession(boolean shouldOpenTestSession);

        void onUpdatedLocale(Locale locale);
    }

}
