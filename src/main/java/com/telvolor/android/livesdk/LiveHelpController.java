/*
 * Binds to LiveService as soon as it is constructed and sends each help request to it as an Intent
 * placed in a Message over the service's Messenger. Requests made before the connection exists, or
 * after a disconnect, are queued and sent in order when onServiceConnected runs. Each request
 * carries a ResultReceiver that runs on uiHandler and turns the service's result code into a
 * Listener callback. The listener is held through a SoftReference, so results are dropped once it
 * has been cleared. The owner must call doUnbindService, as LiveHelpActivity does in onDestroy.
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

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

class LiveHelpController {
    private final Context context;
    /**
     * Created on the constructing thread, so result callbacks run on that thread's looper.
     */
    private Handler uiHandler = new Handler();
    Messenger mService;
    boolean isBound = false;
    private SoftReference<Listener> listenerRef;
    /**
     * Holds requests in arrival order until mService is set.
     */
    private final List<Intent> pendingIntents = new ArrayList<>();

    LiveHelpController(Context ctx, Listener listener) {
        this.context = ctx;
        doBindService();
        listenerRef = new SoftReference<>(listener);
    }

    interface Listener {
        void onSentHelpRequest(boolean success);
    }

    // Requests reach LiveService through a Messenger once it is bound.
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            // Queued requests go out in the order they were made. mService is already set, so none
            // of them are queued again.
            for (Intent queuedIntent : pendingIntents) {
                sendIntent(queuedIntent);
            }
            pendingIntents.clear();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Later requests are queued again until a new connection arrives.
            mService = null;
        }
    };

    private void doBindService() {
        context.bindService(new Intent(context, LiveService.class), connection, Context.BIND_AUTO_CREATE);
        // Set without checking bindService's result; the flag keeps doUnbindService from unbinding
        // twice.
        isBound = true;
    }

    void doUnbindService() {
        if (isBound) {
            context.unbindService(connection);
            isBound = false;
        }
    }

    private void sendIntent(Intent intent) {
        // Requests sent before the connection or after a disconnect are held until the service
        // connects.
        if (mService == null) {
            pendingIntents.add(intent);
        } else {
            // what stays 0, which BoundService handles in its default branch by passing obj to
            // onHandleIntent.
            Message msg = Message.obtain();
            msg.obj = intent;
            try {
                // If send throws RemoteException, the request is dropped and the listener is never
                // called for it.
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    void sendHelpRequest(String helpTypeString) {
        sendIntent(
                new Intent(context, LiveService.class)
                        .putExtra("methodName", "sendHelpRequest")
                        .putExtra("typeString", helpTypeString)
                        .putExtra("resultReceiver",
                                Utils.receiverForSending(new ResultReceiver(uiHandler) {
                                    @Override
                                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                                        Listener listener = listenerRef.get();
                                        switch (resultCode) {
                                            // A cleared listener gets no callback, and the result
                                            // is ignored.
                                            case LiveService.RESULT_SUCCESS:
                                                if (listener!=null) {
                                                    listener.onSentHelpRequest(true);
                                                }
                                                break;
                                            case LiveService.RESULT_FAILURE:
                                                if (listener!=null) {
                                                    listener.onSentHelpRequest(false);
                                                }
                                            // Result codes other than success and failure produce
                                            // no callback.
                                            default:
                                                break;
                                        }
                                    }
                                }))
        );
    }

}
