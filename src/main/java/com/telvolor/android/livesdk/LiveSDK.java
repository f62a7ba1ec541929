/*
 * Binds to LiveService and forwards each public API call to it as an Intent carrying a
 * "methodName", the "sdkTarget" and the call's arguments, plus a ResultReceiver whose reply is
 * turned into a LiveSDKResultListener success or failure. Calls made before the binding connects
 * wait in intentQueue and are sent in order once onServiceConnected runs. A single static
 * instance, created by initialize and returned by getInstance, owns the binding, and terminate
 * releases it. Starting a session asks the service for meeting parameters, initializes the Zoom
 * SDK with them and joins the meeting, while startingSession blocks a second start from
 * overlapping.
 */
package com.telvolor.android.livesdk;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitializeListener;

/**
 * Each instance owns one binding to LiveService. Only the instance stored in livesdk can be
 * reached through getInstance.
 */
public class LiveSDK {

    /**
     * Null until initialize runs and again after terminate; getInstance throws while it is null.
     */
    private static LiveSDK livesdk;

    /**
     * Messenger to the bound service. It is null before onServiceConnected and again after
     * onServiceDisconnected, and sendIntent queues instead of sending whenever it is null.
     */
    Messenger liveService;

    /**
     * Set as soon as bindService is requested, not when the connection completes, so
     * doUnbindService still unbinds an instance that never connected.
     */
    boolean isBound = false;

    /**
     * Receives messages addressed to messenger; its handleMessage passes every message to the
     * default Handler behaviour.
     */
    final IncomingHandler incomingHandler = new IncomingHandler();

    /**
     * Sent as replyTo in the register and unregister messages, so the service can identify and
     * address this client.
     */
    final Messenger messenger = new Messenger(incomingHandler);

    /**
     * FIFO of Intents waiting for the connection, created lazily on the first queued call; null
     * means nothing is pending.
     */
    private Queue<Intent> intentQueue;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is wrapped before anything is sent, and sendQueuedIntents below depends
            // on this field being non-null.
            liveService = new Messenger(service);
            Log.i("service", "connected");
            // 1: register this client's messenger with the service
            Message msg = Message.obtain(null, BoundService.MSG_REGISTER_SDK);
            msg.replyTo = messenger;
            try {
                liveService.send(msg);
            } catch (RemoteException e) {
            }

            // The register message goes out first, then every queued intent in the order it was
            // offered, all through the same Messenger.
            sendQueuedIntents();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Later calls queue again until the connection returns. With BIND_AUTO_CREATE the
            // binding stays requested, so onServiceConnected can run again and flush that queue.
            liveService = null;
        }
    };

    /**
     * Sent as "sdkTarget" with every intent, so the service knows which environment each call is
     * for.
     */
    private LiveSDKTarget target;

    /**
     * True from the moment startSession or startTestSession accepts a call until its result clears
     * it; while true, both methods fail fast with SessionBeingStartedException.
     */
    private boolean startingSession = false;

    /**
     * Created with the looper of the thread that constructs the instance. Every ResultReceiver
     * posts to it, so listener callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The application context is used, so the binding and the service intents are not tied to the
     * lifetime of the Activity that called initialize.
     */
    private Context appContext;

    /**
     * Binding starts immediately, but the connection arrives later, so calls made right after
     * construction go to intentQueue.
     */
    private LiveSDK(Context context, LiveSDKTarget target) {
        this.appContext = context.getApplicationContext();
        this.target = target;
        Log.i("service", "init");
        doBindService();
    }

    /**
     * BIND_AUTO_CREATE starts LiveService if it is not already running.
     */
    private void doBindService() {
        Intent intent = new Intent(appContext, LiveService.class);
        appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        isBound = true;
        Log.i("service", "bind");
    }

    /**
     * Unregisters only when a connection exists and unbinds only while isBound is true, so a
     * second call does nothing.
     */
    private void doUnbindService() {
        if (isBound) {
            if (liveService != null) {
                try {
                    // 2: unregister this client's messenger from the service
                    Message msg = Message.obtain(null, BoundService.MSG_UNREGISTER_SDK);
                    msg.replyTo = messenger;
                    liveService.send(msg);
                } catch (RemoteException e) {
                }
            }

            appContext.unbindService(connection);
            isBound = false;
        }
    }

    /**
     * It is static, so it holds no reference to a LiveSDK instance.
     */
    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    super.handleMessage(msg);
            }
        }
    }
    /**
     * Requires a prior initialize, because livesdk is dereferenced. Afterwards getInstance throws
     * until initialize is called again.
     */
    public static void terminate() {
        livesdk.doUnbindService();
        livesdk = null;
    }

    /**
     * Unlike sendIntent, this does not queue, so liveService must already be connected when it is
     * called.
     */
    private void sendMessage(int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        try {
            liveService.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Either queues the intent or sends it as the obj of a Message whose what is left at its
     * default of 0. If send throws RemoteException, the intent is dropped and its ResultReceiver
     * never fires.
     */
    private void sendIntent(Intent intent) {
        if (liveService == null) {
            if (intentQueue == null) {
                intentQueue = new LinkedList<>();
            }

            intentQueue.offer(intent);
            return;
        }

        Message msg = Message.obtain();
        msg.obj = intent;
        try {
            liveService.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Each polled intent goes through sendIntent, which sends it directly because liveService is
     * already set. If liveService were null here, every intent would be offered back into the same
     * queue and the loop would not end.
     */
    private void sendQueuedIntents() {
        if (intentQueue == null) return;

        while (!intentQueue.isEmpty()) {
            sendIntent(intentQueue.poll());
        }

        // Setting the queue to null lets a later disconnection start a fresh queue on the next
        // sendIntent.
        intentQueue = null;
    }

    /**
     * Initializes the SDK against the sandbox target.
     * @param context For Zoom operation.
     * @throws LiveSDKException.DeviceNotSupportedException
     * @see LiveSDK#getInstance()
     */
    public static void initialize(Context context) throws
            LiveSDKException.DeviceNotSupportedException {
        // Same as the two-argument form with LiveSDKTarget.SANDBOX as the environment.
        initialize(context, LiveSDKTarget.SANDBOX);
    }

    /**
     * Initializes the SDK.
     * @param context For Zoom operation.
     * @param target The environment to get sessions from.
     * @throws LiveSDKException.DeviceNotSupportedException
     * @see LiveSDK#getInstance()
     */
    public static void initialize(Context context, LiveSDKTarget target) throws
            LiveSDKException.DeviceNotSupportedException {
        // The device is checked before anything is bound, so an unsupported device leaves the
        // existing instance and its binding untouched.
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (!zoomSDK.isDeviceSupported(context)) {
            throw new LiveSDKException.DeviceNotSupportedException(
                "Check logcat for details.");
        }
        // Replaces any existing instance. The new one binds before the old one unbinds, so the
        // service stays up for the old one's calls, and calls still waiting for the old binding
        // go out through the new one.
        LiveSDK previous = livesdk;
        livesdk = new LiveSDK(context, target);
        if (previous != null) {
            // The new instance cannot have been called yet, so its own queue is still null.
            // Example: two intents were waiting on the old instance; they move here, and the next
            // call to the new instance is appended after them.
            livesdk.intentQueue = previous.intentQueue;
            // Clearing the old reference means the same intents cannot also be flushed through the
            // previous instance.
            previous.intentQueue = null;
            previous.doUnbindService();
        }
    }

    /**
     * Gets the single instance of LiveSDK.
     * @return The single instance of LiveSDK.
     * @see LiveSDK#initialize(Context)
     */
    public static LiveSDK getInstance() {
        // Throws an unchecked exception instead of returning null, so callers do not need to check
        // the result.
        if (livesdk == null) {
            throw new LiveSDKRuntimeException.NotInitializedException(
                "Call LiveSDK.initialize first.");
        }
        return livesdk;
    }

    /**
     * Reflects startingSession, which startSession and startTestSession check before doing
     * anything.
     */
    public boolean isStartingSession() {
        return startingSession;
    }

    /**
     * Hooks up a developer's account with a learner.
     *
     * @param clientId The developer's client ID.
     * @param learnerId The learner's ID.
     * @param callback A listener that gets called when the operation is done.
     */
    public void authorize(
            final String clientId, final String learnerId, final String hmac,
            final LiveSDKResultListener<Void> callback) {
        // Every service call below follows this shape. Utils.receiverForSending wraps the
        // receiver, and the reply code selects the branch. Any code other than RESULT_SUCCESS or
        // RESULT_FAILURE matches no case, so the callback is not called.
        sendIntent(
                new Intent(appContext, LiveService.class)
                        .putExtra("methodName", "authorize")
                        .putExtra("sdkTarget", target)
                        .putExtra("clientId", clientId)
                        .putExtra("learnerId", learnerId)
                        .putExtra("hmac", hmac)
                        .putExtra("resultReceiver", Utils.receiverForSending(
                                new ResultReceiver(handler) {
                                    @Override
                                    protected void onReceiveResult(
                                            int resultCode, Bundle resultData) {
                                        // The reply arrives through handler, so the listener runs
                                        // on the thread that created this instance.
                                        super.onReceiveResult(resultCode, resultData);
                                        switch (resultCode) {
                                            case LiveService.RESULT_SUCCESS:
                                                callback.onSuccess(null);
                                                break;
                                            case LiveService.RESULT_FAILURE:
                                                // On failure, the service puts the exception under
                                                // "cause" as a Serializable, and it is cast back to
                                                // LiveSDKException.
                                                LiveSDKException exception =
                                                        (LiveSDKException)
                                                                resultData.getSerializable("cause");
                                                callback.onFailure(exception);
                                                break;
                                        }
                                    }
                                })));
    }

    /**
     * Gets the current authorization status.
     *
     * @param callback A listener that gets called when the operation is done.
     */
    public void getAuthorizedLearnerId(final LiveSDKResultListener<String> callback) {
        // On success, the learner ID is read from "learnerId". Bundle.getString returns null if
        // the key is absent, and that null is passed on as is.
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "getAuthorizedLearnerId")
                .putExtra("sdkTarget", target)
                .putExtra("resultReceiver", Utils.receiverForSending(
                        new ResultReceiver(handler) {
                            @Override
                            protected void onReceiveResult(
                                    int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                switch (resultCode) {
                                    case LiveService.RESULT_SUCCESS:
                                        String learnerId = resultData.getString("learnerId");
                                        callback.onSuccess(learnerId);
                                        break;
                                    case LiveService.RESULT_FAILURE:
                                        LiveSDKException exception =
                                                (LiveSDKException)
                                                        resultData.getSerializable("cause");
                                        callback.onFailure(exception);
                                        break;
                                }
                            }
                        })));
    }

    /**
     * Removes learner authorization.
     *
     * @param callback A listener that gets called when the operation is done.
     */
    public void deauthorize(final LiveSDKResultListener<Void> callback) {
        // Same request and reply handling as authorize, with no arguments beyond the target.
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "deauthorize")
                .putExtra("sdkTarget", target)
                .putExtra("resultReceiver", Utils.receiverForSending(
                        new ResultReceiver(handler) {
                            @Override
                            protected void onReceiveResult(
                                    int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                switch (resultCode) {
                                    case LiveService.RESULT_SUCCESS:
                                        callback.onSuccess(null);
                                        break;
                                    case LiveService.RESULT_FAILURE:
                                        LiveSDKException exception =
                                                (LiveSDKException)
                                                        resultData.getSerializable("cause");
                                        callback.onFailure(exception);
                                        break;
                                }
                            }
                        })));
    }

    /**
     * Passes a null sessionLength, which goes into the intent unchanged. Unlike
     * createSessionRequest, no default length is substituted here.
     */
    public void getNextAvailableTimes(
            final LiveSDKResultListener<ArrayList<Date>> callback) {
        getNextAvailableTimes(null, callback);
    }

    public void getNextAvailableTimes(
            final SessionRequest.SessionLength sessionLength,
            final LiveSDKResultListener<ArrayList<Date>> callback) {
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "getNextAvailableTimes")
                .putExtra("sdkTarget", target)
                .putExtra("sessionLength", sessionLength)
                .putExtra("resultReceiver", Utils.receiverForSending(
                        new ResultReceiver(handler) {
                            @Override
                            protected void onReceiveResult(
                                    int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                switch (resultCode) {
                                    case LiveService.RESULT_SUCCESS:
                                        // The cast is unchecked, so the element type of the list
                                        // is not verified here.
                                        @SuppressWarnings("unchecked")
                                        ArrayList<Date> dates = (ArrayList<Date>)
                                                resultData.getSerializable("dates");
                                        callback.onSuccess(dates);
                                        break;
                                    case LiveService.RESULT_FAILURE:
                                        LiveSDKException exception =
                                                (LiveSDKException)
                                                        resultData.getSerializable("cause");
                                        callback.onFailure(exception);
                                        break;
                                }
                            }
                        })));
    }

    /**
     * Passes null for both lesson URLs, so with this overload lessonId must be non-null or the
     * check in the full overload fails.
     */
    public void createSessionRequest(final String learnerName, final String lessonId,
                                     Date sessionStartAt, final String learnerPhotoUrl,final String hmac,
                                     final LiveSDKResultListener<SessionRequest> callback) {
        createSessionRequest(learnerName, lessonId, sessionStartAt, learnerPhotoUrl,hmac, null,
                null, null, callback);
    }

    public void createSessionRequest(final String learnerName, final String lessonId,
                                     Date sessionStartAt, final String learnerPhotoUrl,final String hmac,
                                     SessionRequest.SessionLength sessionLength,
                                     String learnerSideLessonUrl, String teacherSideLessonUrl,
                                     final LiveSDKResultListener<SessionRequest> callback) {
        // A request needs either a lessonId or both lesson URLs. Example: lessonId null, learner
        // URL set and teacher URL null fails here, synchronously on the caller's thread, without
        // contacting the service.
        if (lessonId == null && (learnerSideLessonUrl == null || teacherSideLessonUrl == null)) {
            callback.onFailure(
                    new LiveSDKException.IllegalParameterException(
                            "lessonId is null, and one of learnerSideLessonUrl and teacherSideLessonUrl is null."));
            return;
        }

        if (sessionLength == null) {
            // A null length becomes TWENTY_MINUTES before sending, so the service always receives
            // a length for this call.
            sessionLength = SessionRequest.SessionLength.TWENTY_MINUTES;
        }

        // sessionStartAt is put as a Serializable extra, and either lesson URL may be null when
        // lessonId is given.
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "createSessionRequest")
                .putExtra("sdkTarget", target)
                .putExtra("learnerName", learnerName)
                .putExtra("lessonId", lessonId)
                .putExtra("sessionStartAt", sessionStartAt)
                .putExtra("learnerPhotoUrl", learnerPhotoUrl)
                .putExtra("hmac", hmac)
                .putExtra("sessionLength", sessionLength)
                .putExtra("learnerSideLessonUrl", learnerSideLessonUrl)
                .putExtra("teacherSideLessonUrl", teacherSideLessonUrl)
                .putExtra("resultReceiver", Utils.receiverForSending(
                        new ResultReceiver(handler) {
                            @Override
                            protected void onReceiveResult(
                                    int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                switch (resultCode) {
                                    case LiveService.RESULT_SUCCESS:
                                        SessionRequest sessionRequest = (SessionRequest)
                                                resultData.getSerializable("sessionRequest");
                                        callback.onSuccess(sessionRequest);
                                        break;
                                    case LiveService.RESULT_FAILURE:
                                        LiveSDKException exception =
                                                (LiveSDKException)
                                                        resultData.getSerializable("cause");
                                        callback.onFailure(exception);
                                        break;
                                }
                            }
                        })));
    }

    /**
     * Same reply handling as createSessionRequest; the SessionRequest is read from
     * "sessionRequest".
     */
    public void getSessionRequest(final String sessionRequestId,
                                  final LiveSDKResultListener<SessionRequest> callback) {
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "getSessionRequest")
                .putExtra("sdkTarget", target)
                .putExtra("sessionRequestId", sessionRequestId)
                .putExtra("resultReceiver", Utils.receiverForSending(
                        new ResultReceiver(handler) {
                            @Override
                            protected void onReceiveResult(
                                    int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                switch (resultCode) {
                                    case LiveService.RESULT_SUCCESS:
                                        SessionRequest sessionRequest = (SessionRequest)
                                                resultData.getSerializable("sessionRequest");
                                        callback.onSuccess(sessionRequest);
                                        break;
                                    case LiveService.RESULT_FAILURE:
                                        LiveSDKException exception =
                                                (LiveSDKException)
                                                        resultData.getSerializable("cause");
                                        callback.onFailure(exception);
                                        break;
                                }
                            }
                        })));
    }

    /**
     * The reply for a cancel also carries the SessionRequest under "sessionRequest".
     */
    public void cancelSessionRequest(final String sessionRequestId,
                                     final LiveSDKResultListener<SessionRequest> callback) {
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "cancelSessionRequest")
                .putExtra("sdkTarget", target)
                .putExtra("sessionRequestId", sessionRequestId)
                .putExtra("resultReceiver", Utils.receiverForSending(
                        new ResultReceiver(handler) {
                            @Override
                            protected void onReceiveResult(
                                    int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                switch (resultCode) {
                                    case LiveService.RESULT_SUCCESS:
                                        SessionRequest sessionRequest = (SessionRequest)
                                                resultData.getSerializable("sessionRequest");
                                        callback.onSuccess(sessionRequest);
                                        break;
                                    case LiveService.RESULT_FAILURE:
                                        LiveSDKException exception =
                                                (LiveSDKException)
                                                        resultData.getSerializable("cause");
                                        callback.onFailure(exception);
                                        break;
                                }
                            }
                        })));
    }

    /**
     * Feedback values go to the service unchanged; callQuality and teacherHelpfulness are sent as
     * enum extras.
     */
    public void sendSessionFeedback(
            final String sessionRequestId, final SessionRequest.CallQuality callQuality,
            final boolean teacherWasUnderstandable, final SessionRequest.TeacherHelpfulness teacherHelpfulness,
            final LiveSDKResultListener<SessionRequest> callback) {
        sendIntent(new Intent(appContext, LiveService.class)
            .putExtra("methodName", "sendSessionFeedback")
            .putExtra("sdkTarget", target)
            .putExtra("sessionRequestId", sessionRequestId)
            .putExtra("callQuality", callQuality)
            .putExtra("teacherWasUnderstandable", teacherWasUnderstandable)
            .putExtra("teacherHelpfulness", teacherHelpfulness)
            .putExtra("resultReceiver", Utils.receiverForSending(
                new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(
                        int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                SessionRequest sessionRequest = (SessionRequest)
                                    resultData.getSerializable("sessionRequest");
                                callback.onSuccess(sessionRequest);
                                break;
                            case LiveService.RESULT_FAILURE:
                                LiveSDKException exception =
                                    (LiveSDKException)
                                        resultData.getSerializable("cause");
                                callback.onFailure(exception);
                                break;
                        }
                    }
                })));
    }

    /**
     * Joins an existing Zoom meeting as learnerName, or as "Student" when no name is given. It
     * throws if the Zoom SDK is not initialized and reports the join status to callback.
     */
    private void startMeeting(final String meetingId, String learnerName,
                              final LiveSDKResultListener<Void> callback)
            throws LiveSDKException.MeetingInitializationException {
        if (learnerName == null) learnerName = "Student";
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (!zoomSDK.isInitialized()) {
            throw new LiveSDKException.MeetingInitializationException(
                    "Zoom SDK was not initialized before starting meeting.");
        }
        MeetingService meetingService = zoomSDK.getMeetingService();

        // These options remove invite, phone, share and driving-mode features and the bottom
        // toolbar from the meeting UI. The two numeric options are passed through as they are.
        JoinMeetingOptions joinMeetingOptions = new JoinMeetingOptions();
        joinMeetingOptions.no_invite = true;
        joinMeetingOptions.no_dial_in_via_phone = true;
        joinMeetingOptions.no_dial_out_to_phone = true;
        joinMeetingOptions.no_share = true;
        joinMeetingOptions.no_driving_mode = true;
        joinMeetingOptions.no_disconnect_audio = true;
        joinMeetingOptions.invite_options = 0;
        joinMeetingOptions.meeting_views_options = 60;
        joinMeetingOptions.no_bottom_toolbar = true;
        joinMeetingOptions.no_disconnect_audio = true;

        // joinMeeting returns a status code: 0 counts as success, and any other value is wrapped
        // in SessionException.
        int code = meetingService.joinMeeting(
                appContext, meetingId, learnerName, joinMeetingOptions);
        if (code != 0) {
            callback.onFailure(new LiveSDKException.SessionException(code));
            return;
        }

        // Success means the join request was accepted; the meeting is still running when this
        // callback fires.
        callback.onSuccess(null);
    }

    public void startSession(
            final String sessionRequestId, final Locale sessionLocale,
            final LiveSDKResultListener<Void> callback) {
        // Overload with no listener for leaving the session and no query parameters.
        startSession(sessionRequestId, sessionLocale, callback, null);
    }

    public void startSession(
            final String sessionRequestId, final Locale sessionLocale,
            final LiveSDKResultListener<Void> callback,
            LiveSDKOnLeftSessionListener onLeftSessionListener) {
        // Overload that passes null for lessonContentUrlQueryParams.
        startSession(sessionRequestId, sessionLocale, callback, null,
                onLeftSessionListener);
    }

    public void startSession(
            final String sessionRequestId, final Locale sessionLocale,
            final LiveSDKResultListener<Void> listener,
            HashMap<String, String> lessonContentUrlQueryParams,
            final LiveSDKOnLeftSessionListener onLeftSessionListener) {
        // Rejects a new start while one is pending, and notifies the caller's listener without
        // touching the flag.
        if (this.isStartingSession()) {
            listener.onFailure(
                    new LiveSDKException.SessionBeingStartedException());
            return;
        }

        // If locale is not specified, read it from system.
        final Locale locale = sessionLocale != null ? sessionLocale : Locale.getDefault();

        // The flag is set before the request is sent, so a second call rejects immediately.
        // preListener clears it on every outcome that reaches it.
        this.startingSession = true;
        // Wraps the caller's listener so that the flag is cleared first. On success, it also sends
        // the "learnerJoined" notice, which has no ResultReceiver, before forwarding.
        final LiveSDKResultListener<Void> preListener = new LiveSDKResultListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                startingSession = false;

                // Tells the service that the learner joined the session.
                sendIntent(
                        new Intent(appContext, LiveService.class)
                                .putExtra("methodName", "learnerJoined")
                                .putExtra("sdkTarget", target)
                                .putExtra("sessionRequestId", sessionRequestId));

                listener.onSuccess(data);
            }
            @Override
            public void onFailure(LiveSDKException exception) {
                startingSession = false;
                listener.onFailure(exception);
            }
        };

        // Two receivers go with this request: "resultReceiver" returns the meeting parameters, and
        // "onSessionEndedResultReceiver" reports later when the learner leaves the session.
        sendIntent(
            new Intent(appContext, LiveService.class)
                    .putExtra("methodName", "startSession")
                    .putExtra("sdkTarget", target)
                    .putExtra("sessionRequestId", sessionRequestId)
                    .putExtra("lessonContentUrlQueryParams", lessonContentUrlQueryParams)
                .putExtra("lessonLocale", locale)
                .putExtra("resultReceiver", Utils.receiverForSending(
                        new ResultReceiver(handler) {
                            @Override
                            protected void onReceiveResult(
                                    int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                switch (resultCode) {
                                    case LiveService.RESULT_SUCCESS:
                                        ZoomSDK instance = ZoomSDK.getInstance();

                                        String meetingId = resultData.getString("meetingId");
                                        String learnerName = resultData.getString("learnerName");
                                        String zoomAPIKey = resultData.getString("zoomAPIKey");
                                        String zoomAPISecret = resultData.getString("zoomAPISecret");
                                        // If any of the four values is missing,
                                        // CheckedNullException goes to preListener, which clears
                                        // the flag, and the Zoom SDK is not initialized.
                                        try {
                                            Utils.ensureNonNull(
                                                    meetingId, learnerName, zoomAPIKey, zoomAPISecret);
                                        } catch (LiveSDKException.CheckedNullException e) {
                                            preListener.onFailure(e);
                                            break;
                                        }

                                        // Zoom SDK initialization is asynchronous, so preListener
                                        // fires later from its callback rather than before this
                                        // case returns.
                                        initializeZoomAndStartMeeting(instance, meetingId, locale, learnerName,
                                                zoomAPIKey, zoomAPISecret, preListener);
                                        break;
                                    case LiveService.RESULT_FAILURE:
                                        LiveSDKException exception =
                                                (LiveSDKException)
                                                        resultData.getSerializable("cause");
                                        // A service failure also goes through preListener, so the
                                        // flag is cleared here too.
                                        preListener.onFailure(exception);
                                        break;
                                }
                            }
                        })).putExtra("onSessionEndedResultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        // Only a RESULT_SUCCESS reply reaches the optional listener. getLong
                        // returns 0 for a missing "initialTime" or "timeRemaining".
                        if (resultCode == LiveService.RESULT_SUCCESS) {
                            if (onLeftSessionListener != null) {
                                long initialTime = resultData.getLong("initialTime");
                                long timeRemaining = resultData.getLong("timeRemaining");
                                onLeftSessionListener.onLeftSession(initialTime, timeRemaining, sessionRequestId);
                            }
                        }
                    }
                })));
    }

    /**
     * Initializes the Zoom SDK with the given key and secret, then, from its callback, sets the
     * locale and joins the meeting. Every LiveSDKException raised along the way is routed to
     * preListener.
     */
    private void initializeZoomAndStartMeeting(final ZoomSDK instance, final String meetingId, final Locale locale,
            final String learnerName, String zoomAPIKey,
            String zoomAPISecret,
            final LiveSDKResultListener<Void> preListener) {
        instance.initialize(appContext, zoomAPIKey, zoomAPISecret,
                new ZoomSDKInitializeListener() {
                    @Override
                    public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
                        try {
                            if (errorCode != 0) {
                                // 3: network unavailable, 99: device not supported
                                if (errorCode == 3) {
                                    throw new LiveSDKException.NetworkUnavailableException(errorCode, internalErrorCode);
                                }
                                if (errorCode == 99) {
                                    throw new LiveSDKException.DeviceNotSupportedException(errorCode, internalErrorCode);
                                }
                                // Any other non-zero code, for example 5, becomes an
                                // InitializationException carrying both codes.
                                throw new LiveSDKException.InitializationException(errorCode, internalErrorCode);
                            }
                            // The locale is applied after initialization succeeds and before the
                            // join, so the meeting starts with it in place.
                            instance.setSdkLocale(appContext, locale);
                            // If startMeeting throws MeetingInitializationException, the catch
                            // below routes it to preListener.
                            startMeeting(meetingId, learnerName, preListener);
                        } catch (LiveSDKException exception) {
                            preListener.onFailure(exception);
                        }
                    }
                });
    }

    /**
     * Follows the same flow as startSession, but asks the service for "getTextSessionParams" and
     * reads the Zoom key and secret from "zoomAppKey" and "zoomAppSecret". The caller's listener
     * is used directly, so no "learnerJoined" notice is sent, and sessionLocale is passed on as
     * given with no default.
     */
    public void startTestSession(
            final String name, final Locale sessionLocale,
            final LiveSDKResultListener<Void> listener) {
        if (this.isStartingSession()) {
            listener.onFailure(new LiveSDKException.SessionBeingStartedException());
            return;
        }

        this.startingSession = true;
        sendIntent(
                new Intent(appContext, LiveService.class)
                        .putExtra("methodName", "getTextSessionParams")
                        .putExtra("sdkTarget", target)
                        .putExtra("name", name)
                        .putExtra("resultReceiver", Utils.receiverForSending(
                                new ResultReceiver(handler) {
                                    @Override
                                    protected void onReceiveResult(
                                            int resultCode, Bundle resultData) {
                                        super.onReceiveResult(resultCode, resultData);
                                        Log.i("startingsttesession","startsession success"
                                        );
                                        // The flag is cleared as soon as any reply arrives, before
                                        // the Zoom SDK starts. Unlike startSession, a new start
                                        // can be accepted while Zoom is still initializing.
                                        startingSession = false;
                                        switch (resultCode) {
                                            case LiveService.RESULT_SUCCESS:
                                                ZoomSDK instance = ZoomSDK.getInstance();

                                                String meetingId = resultData.getString("meetingId");
                                                String learnerName = resultData.getString("learnerName");
                                                String zoomAPIKey = resultData.getString("zoomAppKey");
                                                String zoomAPISecret = resultData.getString("zoomAppSecret");
                                                try {
                                                    Utils.ensureNonNull(
                                                            meetingId, learnerName, zoomAPIKey, zoomAPISecret);
                                                } catch (LiveSDKException.CheckedNullException e) {
                                                    listener.onFailure(e);
                                                    break;
                                                }

                                                // listener receives the Zoom initialization and join
                                                // outcome directly, because no wrapper is used here.
                                                initializeZoomAndStartMeeting(instance, meetingId, sessionLocale,
                                                        learnerName, zoomAPIKey, zoomAPISecret, listener);
                                                break;
                                            case LiveService.RESULT_FAILURE:
                                                LiveSDKException exception =
                                                        (LiveSDKException)
                                                                resultData.getSerializable("cause");
                                                listener.onFailure(exception);
                                                break;
                                        }
                                    }
                                })));
    }

    public void startAudioVideoTestActivity(Context activityContext) {
        // Opens the test screen with no closing time and the default locale.
        startAudioVideoTestActivity(activityContext, null);
    }

    public void startAudioVideoTestActivity(Context activityContext, Date timeToClose) {
        // Uses Locale.getDefault() when no locale is given.
        startAudioVideoTestActivity(activityContext, timeToClose, Locale.getDefault());
    }

    public void startAudioVideoTestActivity(Context activityContext, Date timeToClose,
                                            Locale locale) {
        // Starting an activity from a non-Activity context would need FLAG_ACTIVITY_NEW_TASK, so
        // such contexts are rejected up front with an unchecked exception.
        if (!(activityContext instanceof Activity)) {
            throw new IllegalArgumentException("activityContext must be a subclass of Activity.");
        }

        // timeToClose may be null; it and the locale travel as extras to LiveTestBaseActivity.
        Intent intent = new Intent(activityContext, LiveTestBaseActivity.class);
        intent.putExtra("timeToClose", timeToClose);
        intent.putExtra("locale", locale);

        // The locale goes through sendIntent. If the service is not yet connected, it is queued
        // and can arrive after the activity has already started. No resultReceiver is attached.
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "storeAudioVideoTestLocale")
                .putExtra("sdkTarget", target)
                .putExtra("locale", locale));

        // The activity starts right away from the caller's context, whether or not the locale
        // intent above has reached the service yet.
        activityContext.startActivity(intent);
    }
}
