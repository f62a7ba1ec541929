/*
 * Runs a bound Service whose binder is a Messenger, and handles every incoming message one at a
 * time on a background HandlerThread. onCreate builds the thread, looper, handler and messenger,
 * so onBind depends on it having run, and onDestroy stops the looper. Message codes 1 to 4 record
 * or clear the reply Messenger of an "sdk" or "poller" client. Any other code has its obj cast to
 * an Intent and handed to the subclass's onHandleIntent.
 */
package com.telvolor.android.livesdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public abstract class BoundService extends Service {
    static final int MSG_REGISTER_SDK = 1;
    static final int MSG_UNREGISTER_SDK = 2;
    static final int MSG_REGISTER_POLLER = 3;
    static final int MSG_UNREGISTER_POLLER = 4;

    private volatile Looper mLooper;
    private volatile IncomingHandler mHandler;
    private Messenger mMessenger;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("BoundService");
        thread.start();

        mLooper = thread.getLooper();
        mHandler = new IncomingHandler(mLooper);
        mMessenger = new Messenger(mHandler);
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages that are already due finish, then drops later-dated ones and
        // ends the thread.
        mLooper.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    protected abstract void onHandleIntent(Intent intent);

    private final class IncomingHandler extends Handler {
        /**
         * Only the handler thread writes these, and a later register message replaces an earlier
         * client.
         */
        Messenger sdk;
        Messenger poller;

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_REGISTER_SDK:
                    sdk = msg.replyTo;
                    break;
                case MSG_UNREGISTER_SDK:
                    sdk = null;
                    break;
                case MSG_REGISTER_POLLER:
                    poller = msg.replyTo;
                    break;
                case MSG_UNREGISTER_POLLER:
                    poller = null;
                    break;
                default:
                    // Senders must put an Intent (or null) in obj; LiveHelpController sends
                    // Message.obtain() with what left at 0, so its requests land here.
                    onHandleIntent((Intent) msg.obj);
            }
        }
    }
}
