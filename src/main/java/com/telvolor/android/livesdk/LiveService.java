/*
 * Dispatches SDK requests that arrive as Intents: onHandleIntent reads the METHOD_NAME extra,
 * checks the extras that method needs, calls a private helper and replies through the caller's
 * ResultReceiver, with RESULT_SUCCESS and a Bundle or with RESULT_FAILURE and the exception under
 * CAUSE. Network helpers share one lazily built Retrofit client. Its base URL comes from the
 * chosen LiveSDKTarget, and its interceptor adds the stored bearer token when one exists. State
 * that must outlive a single intent is kept in one private SharedPreferences file: token, ids,
 * target, latest session request id and type, locales, query map and test-session flag. AUTHORIZE
 * must succeed before any handler guarded by ensureAuthorized. START_SESSION records the latest
 * session request id that GET_SESSION_REQUEST and SEND_HELP_REQUEST fall back on.
 */
package com.telvolor.android.livesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomSDK;

/**
 * A bound service that provides the methods of the SDK.
 *
 * {@link LiveService} is the central point through which any method can be accessed. In order to
 * use a specific method, the caller sends an {@link Intent} with extras set. The method to
 * perform is specified by adding the {@link #METHOD_NAME} extra. When the method succeeds,
 * the caller is notified, with data attached to the intent. In order to be notified of the method's
 * result, the caller adds {@link #RESULT_RECEIVER} to the {@link Intent}.
 */
public class LiveService extends BoundService {

    /**
     * Result codes passed to ResultReceiver.send. Handlers that reply send RESULT_SUCCESS with
     * their Bundle or with null. sendFailure sends RESULT_FAILURE with the exception stored under
     * CAUSE.
     */
    static final int RESULT_SUCCESS = 0;
    static final int RESULT_FAILURE = 1;
    static final String AUTHORIZE = "authorize";
    static final String AUTHORIZE_PARAM_CLIENT_ID = "clientId";
    static final String AUTHORIZE_PARAM_LEARNER_ID = "learnerId";
    static final String AUTHORIZE_PARAM_HMAC = "hmac";
    /**
     * Every intent must carry METHOD_NAME. RESULT_RECEIVER is optional; when it is absent,
     * sendSuccess and sendFailure skip the reply, so the method still runs but the caller never
     * learns its outcome.
     */
    static final String METHOD_NAME = "methodName";
    static final String RESULT_RECEIVER = "resultReceiver";
    static final String CAUSE = "cause";
    static final String GET_AUTHORIZED_LEARNER_ID = "getAuthorizedLearnerId";
    static final String GET_AUTHORIZED_LEARNER_ID_RET_LEARNER_ID = "learnerId";
    static final String CREATE_SESSION_REQUEST = "createSessionRequest";
    static final String CREATE_SESSION_REQUEST_PARAM_HMAC = "hmac";
    static final String CREATE_SESSION_REQUEST_PARAM_LEARNER_NAME = "learnerName";
    static final String CREATE_SESSION_REQUEST_PARAM_LESSON_ID = "lessonId";
    static final String CREATE_SESSION_REQUEST_PARAM_SESSION_START_AT = "sessionStartAt";
    static final String CREATE_SESSION_REQUEST_PARAM_LEARNER_PHOTO_URL = "learnerPhotoUrl";
    static final String CREATE_SESSION_REQUEST_RET_SESSION_REQUEST = "sessionRequest";
    static final String CREATE_SESSION_REQUEST_PARAM_SESSION_LENGTH = "sessionLength";
    /**
     * Public together with ON_SESSION_ENDED_RESULT_RECEIVER. A LEFT_SESSION intent forwards its
     * own extras to the receiver that the most recent START_SESSION intent supplied.
     */
    public static final String LEFT_SESSION = "leftSession";
    static final String START_SESSION = "startSession";
    static final String START_SESSION_PARAM_LESSON_CONTENT_URL_QUERY_PARAMS = "lessonContentUrlQueryParams";
    static final String START_SESSION_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String GET_SESSION_REQUEST = "getSessionRequest";
    /**
     * These aliases make the one "sessionRequestId" extra serve START_SESSION,
     * GET_SESSION_REQUEST, SEND_LEARNER_JOINED, CANCEL_SESSION_REQUEST, SEND_SESSION_FEEDBACK and
     * GET_SESSION_LESSON. Likewise, "sessionRequest" is the reply key for every method that
     * returns a SessionRequest. Changing a base value changes all of its aliases at once.
     */
    static final String GET_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID = START_SESSION_PARAM_SESSION_REQUEST_ID;
    static final String GET_SESSION_REQUEST_RET_SESSION_REQUEST = CREATE_SESSION_REQUEST_RET_SESSION_REQUEST;
    static final String GET_SESSION_REQUEST_RET_QUERY_MAP = "queryMap";
    static final String GET_SESSION_REQUEST_RET_LOCALE = "locale";
    static final String GET_SESSION_REQUEST_RET_TOKEN = "token";
    static final String GET_SESSION_REQUEST_RET_VERSION = "version";
    /**
     * START_SESSION replies under "zoomAPIKey" and "zoomAPISecret", while GET_TEST_SESSION_CONFIG
     * replies under the GET_TEST_SESSION_PARAMS_RET_ZOOM_APP_* keys, which hold different strings.
     * A caller must read the key pair that matches the method it called.
     */
    static final String START_SESSION_RET_ZOOM_APP_KEY = "zoomAPIKey";
    static final String START_SESSION_RET_ZOOM_APP_SECRET = "zoomAPISecret";
    static final String START_SESSION_RET_MEETING_ID = "meetingId";
    static final String START_SESSION_RET_LEARNER_NAME = "learnerName";
    static final String START_SESSION_RET_SESSION_TYPE = "sessionType";
    static final String START_SESSION_PARAM_LESSON_LOCALE = "lessonLocale";
    static final String SEND_LEARNER_JOINED = "learnerJoined";
    static final String SEND_LEARNER_JOINED_PARAM_SESSION_REQUEST_ID = START_SESSION_PARAM_SESSION_REQUEST_ID;
    static final String DEAUTHORIZE = "deauthorize";
    public static final String ON_SESSION_ENDED_RESULT_RECEIVER = "onSessionEndedResultReceiver";
    static final String CANCEL_SESSION_REQUEST = "cancelSessionRequest";
    static final String CANCEL_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID = START_SESSION_PARAM_SESSION_REQUEST_ID;
    static final String CANCEL_SESSION_REQUEST_RET_SESSION_REQUEST = CREATE_SESSION_REQUEST_RET_SESSION_REQUEST;
    static final String GET_LESSON_LOCALE = "getLocale";
    static final String GET_LESSON_LOCALE_RET_LOCALE = "locale";
    static final String GET_NEXT_AVAILABLE_TIMES = "getNextAvailableTimes";
    static final String GET_NEXT_AVAILABLE_TIMES_PARAM_LENGTH = "sessionLength";
    static final String GET_NEXT_AVAILABLE_TIMES_RET_DATES = "dates";
    static final String STORE_AUDIO_VIDEO_TEST_LOCALE = "storeAudioVideoTestLocale";
    static final String STORE_AUDIO_VIDEO_TEST_LOCALE_PARAM_LOCALE = "locale";
    static final String GET_AUDIO_VIDEO_TEST_LOCALE = "getAudioVideoTestLocale";
    static final String GET_AUDIO_VIDEO_TEST_LOCALE_RET_LOCALE = STORE_AUDIO_VIDEO_TEST_LOCALE_PARAM_LOCALE;
    static final String SEND_SESSION_FEEDBACK = "sendSessionFeedback";
    static final String SEND_SESSION_FEEDBACK_PARAM_TEACHER_HELPFULNESS = "teacherHelpfulness";
    static final String SEND_SESSION_FEEDBACK_PARAM_SESSION_REQUEST_ID = START_SESSION_PARAM_SESSION_REQUEST_ID;
    static final String SEND_SESSION_FEEDBACK_PARAM_TEACHER_WAS_UNDERSTANDABLE = "teacherWasUnderstandable";
    static final String SEND_SESSION_FEEDBACK_PARAM_CALL_QUALITY = "callQuality";
    static final String SEND_SESSION_FEEDBACK_RET_SESSION_REQUEST = CREATE_SESSION_REQUEST_RET_SESSION_REQUEST;
    static final String GET_SESSION_LESSON = "getSessionLesson";
    static final String GET_SESSION_LESSON_PARAM_SESSION_REQUEST_ID = START_SESSION_PARAM_SESSION_REQUEST_ID;
    static final String GET_SESSION_LESSON_RET_LESSON = "lesson";
    static final String CREATE_SESSION_REQUEST_PARAM_LEARNER_SIDE_LESSON_URL = "learnerSideLessonUrl";
    static final String CREATE_SESSION_REQUEST_PARAM_TEACHER_SIDE_LESSON_URL = "teacherSideLessonUrl";
    static final String SDK_TARGET = "sdkTarget";
    /**
     * Handled by fetching a test-session config, decrypting its app key and secret with the client
     * id, and replying with meeting id, learner name, key and secret. The handler also sets the
     * flag that GET_SHOULD_OPEN_TEST_SESSION reads.
     */
    static final String GET_TEST_SESSION_CONFIG = "getTextSessionParams";
    static final String GET_SHOULD_OPEN_TEST_SESSION = "getShouldOpenTestSession";
    static final String GET_SHOULD_OPEN_TEST_SESSION_RET_SHOULD_OPEN = "shouldOpen";
    static final String GET_TEST_SESSION_PARAMS_PARAM_NAME = "name";
    static final String GET_TEST_SESSION_PARAMS_RET_LEARNER_NAME = "learnerName";
    static final String GET_TEST_SESSION_PARAMS_RET_MEETING_ID = "meetingId";
    static final String GET_TEST_SESSION_PARAMS_RET_ZOOM_APP_KEY = "zoomAppKey";
    static final String GET_TEST_SESSION_PARAMS_RET_ZOOM_APP_SECRET = "zoomAppSecret";
    static final String SEND_HELP_REQUEST = "sendHelpRequest";
    static final String SEND_HELP_REQUEST_PARAM_TYPE_STRING = "typeString";
    /**
     * Keys inside the preferences file. A query map is stored as a string set of its keys under
     * QUERY_MAP_KEYS plus one string per entry, named QUERY_PARAM_KEY_PREFIX followed by the map
     * key. For example, key "a" is stored as "queryParamKey_a".
     */
    private static final String QUERY_PARAM_KEY_PREFIX = "queryParamKey_";
    private static final String QUERY_MAP_KEYS = "queryMapKeys";
    private static final String LEARNER_ID_KEY = "learnerId";
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String LIVE_TOKEN_KEY = "liveToken";
    private static final String SHOULD_OPEN_TEST_SESSION_KEY = "shouldOpenTestSession";
    private static final String LATEST_SESSION_REQUEST_ID_KEY = "latestSessionRequestId";
    /**
     * Each locale is stored as two separate strings, country and language. It is rebuilt with new
     * Locale(language, country), so only those two parts survive a round trip through storage.
     */
    private static final String LESSON_LOCALE_COUNTRY_KEY = "lessonLocaleCountry";
    private static final String LESSON_LOCALE_LANGUAGE_KEY = "lessonLocaleLanguage";
    private static final String AUDIO_VIDEO_TEST_LOCALE_COUNTRY_KEY = "testLocaleCountry";
    private static final String AUDIO_VIDEO_TEST_LOCALE_LANGUAGE_KEY = "testLocaleLanguage";
    /**
     * The stored value is the enum constant's name(), which getSDKTarget turns back into a
     * constant with valueOf.
     */
    private static final String SDK_TARGET_KEY = SDK_TARGET;
    private static final String LIVE_SERVICE_LABEL = "LiveService";
    private static final String ZOOM_APP_KEY = "zoomAppKey";
    private static final String ZOOM_APP_SECRET = "zoomAppSecret";
    /**
     * Every preference read and write in this class opens this one file in MODE_PRIVATE, so all
     * stored keys share one namespace and must not collide.
     */
    private static final String SHARED_PREFERENCES_NAMESPACE = "com.telvolor.android.livesdk.LiveService";
    private static final String LATEST_SESSION_TYPE_KEY = "latestSessionType";
    /**
     * Set by each START_SESSION intent, and set to null if that intent carries no receiver. The
     * next LEFT_SESSION intent sends to it once and then clears it. It is held only in this
     * service instance, not in preferences.
     */
    ResultReceiver onSessionEndedReceiver;
    /**
     * Client cached by getLiveAPIService. onHandleIntent sets it back to null when an intent
     * switches the target, so the next call rebuilds it for the new base URL.
     */
    private LiveAPIService _api;

    @Override
    protected void onHandleIntent(Intent intent) {

        // The receiver and method name are read before any check, so that a failed check below can
        // still be reported to the receiver.
        ResultReceiver resultReceiver = intent.getParcelableExtra(RESULT_RECEIVER);
        String methodName = intent.getStringExtra(METHOD_NAME);
        // Target saved by an earlier intent, or null if none was ever stored. An SDK_TARGET extra
        // in this intent overrides it.
        LiveSDKTarget target = getSDKTarget(this);

        try {

            if (intent.hasExtra(SDK_TARGET)) {

                // Example: with a non-production target stored and PRODUCTION in the intent,
                // target becomes PRODUCTION, the cached client is dropped, PRODUCTION is stored,
                // and later intents without the extra also use PRODUCTION.
                LiveSDKTarget storedTarget = target;
                target = ((LiveSDKTarget)intent.getSerializableExtra(SDK_TARGET));

                // Reached only when the extra key exists. An extra explicitly set to null fails
                // here instead of falling back to the stored target.
                if (target == null) {

                    throw new LiveSDKException.CheckedNullException("target was found in neither intent nor SharedPrefs.");
                }

                if (target != storedTarget) {

                    // The cached client was built for the stored target's base URL.
                    _api = null;
                }

                // The boolean from storeSDKTarget is not checked. The chosen target is still used
                // for this intent even if it could not be saved.
                storeSDKTarget(this, target);
            }

            // A missing method name, or a target that is neither in the intent nor stored, is
            // reported through the catch below before any dispatch happens.
            Utils.ensureNonNull(methodName, target);

        } catch (LiveSDKException.CheckedNullException e) {

            sendFailure(e, resultReceiver);

            return;
        }

        // Dispatch compares methodName with each constant in turn. A name that matches no branch
        // ends the intent without any reply.
        if (methodName.equals(AUTHORIZE)) {

            String clientId = intent.getStringExtra(AUTHORIZE_PARAM_CLIENT_ID);
            String learnerId = intent.getStringExtra(AUTHORIZE_PARAM_LEARNER_ID);
            String hmac = intent.getStringExtra(AUTHORIZE_PARAM_HMAC);

            try {

                // All three credentials are required. authorize rejects the call with
                // AlreadyAuthorizedException when a token is already stored, so reauthorizing
                // needs a DEAUTHORIZE first. Transport IOExceptions are wrapped as
                // NetworkException.
                Utils.ensureNonNull(clientId, learnerId, hmac);
                authorize(this, clientId, learnerId, hmac, target);

                sendSuccess(null, resultReceiver);

            } catch (IOException e) {

                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (LiveSDKException e) {

                sendFailure(e, resultReceiver);
            }

        } else if (methodName.equals(SEND_LEARNER_JOINED)) {

            // The id is passed on without a null check, and the call's response is not inspected.
            // This branch sends no reply in any case; its exceptions are only printed.
            String sessionRequestId = intent.getStringExtra(SEND_LEARNER_JOINED_PARAM_SESSION_REQUEST_ID);

            try {

                ensureAuthorized(this);
                getLiveAPIService(this, target).learnerJoinedSession(sessionRequestId).execute();

            } catch (LiveSDKException.UserNotAuthorizedException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            } catch (LiveSDKException.CheckedNullException e) {

                e.printStackTrace();
            }

        } else if (methodName.equals(GET_LESSON_LOCALE)) {

            // Needs no authorization. The reply carries the lesson locale stored by the last
            // START_SESSION, rebuilt from its stored language and country.
            Bundle result = new Bundle();
            result.putSerializable(GET_LESSON_LOCALE_RET_LOCALE, getLessonLocale(this));
            sendSuccess(result, resultReceiver);

        } else if (methodName.equals(STORE_AUDIO_VIDEO_TEST_LOCALE)) {

            // Sends no reply, and the boolean returned by storeAudioVideoTestLocale is dropped.
            Locale locale = (Locale) intent.getSerializableExtra(STORE_AUDIO_VIDEO_TEST_LOCALE_PARAM_LOCALE);
            storeAudioVideoTestLocale(this, locale);

        } else if (methodName.equals(GET_AUDIO_VIDEO_TEST_LOCALE)) {

            Bundle result = new Bundle();
            // Needs no authorization. Returns the locale stored by STORE_AUDIO_VIDEO_TEST_LOCALE,
            // rebuilt from language and country.
            result.putSerializable(GET_AUDIO_VIDEO_TEST_LOCALE_RET_LOCALE, getAudioVideoTestLocale(this));
            sendSuccess(result, resultReceiver);

        } else if (methodName.equals(GET_AUTHORIZED_LEARNER_ID)) {

            Bundle result = new Bundle();
            // Needs no authorization. The reply holds the stored learner id, which is null when no
            // authorization is stored.
            result.putString(GET_AUTHORIZED_LEARNER_ID_RET_LEARNER_ID, getAuthorizedLearnerId(this));
            sendSuccess(result, resultReceiver);

        } else if (methodName.equals(DEAUTHORIZE)) {

            try {

                // Leaves any current meeting and logs out of the Zoom SDK before it removes
                // credentials. Only a failed removal of the stored values is reported as a
                // failure.
                deauthorize(this);
                sendSuccess(null, resultReceiver);

            } catch (LiveSDKException.DeauthorizationException e) {

                sendFailure(e, resultReceiver);
            }

        } else if (methodName.equals(GET_NEXT_AVAILABLE_TIMES)) {

            // The length extra is optional. When it is absent, getNextAvailableTimes passes null
            // to the API instead of a length value.
            SessionRequest.SessionLength length = (SessionRequest.SessionLength)intent.getSerializableExtra(GET_NEXT_AVAILABLE_TIMES_PARAM_LENGTH);

            try {

                ensureAuthorized(this);
                ArrayList<Date> dates = getNextAvailableTimes(this, length, target);

                Bundle bundle = new Bundle();
                bundle.putSerializable(GET_NEXT_AVAILABLE_TIMES_RET_DATES, dates);

                sendSuccess(bundle, resultReceiver);

            } catch (IOException e) {

                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (LiveSDKException e) {

                sendFailure(e, resultReceiver);
            }

        } else if (methodName.equals(CREATE_SESSION_REQUEST)) {

            String learnerName = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_LEARNER_NAME);
            String lessonId = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_LESSON_ID);
            Date sessionStartAt = (Date) intent.getSerializableExtra(CREATE_SESSION_REQUEST_PARAM_SESSION_START_AT);
            String learnerPhotoUrl = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_LEARNER_PHOTO_URL);
            String hmac = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_HMAC);
            SessionRequest.SessionLength length = (SessionRequest.SessionLength) intent.getSerializableExtra(CREATE_SESSION_REQUEST_PARAM_SESSION_LENGTH);
            String learnerSideLessonUrl = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_LEARNER_SIDE_LESSON_URL);
            String teacherSideLessonUrl = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_TEACHER_SIDE_LESSON_URL);

            try {

                // learnerName, sessionStartAt, learnerPhotoUrl and hmac are required. The lesson
                // is given either by lessonId or, when lessonId is null, by both lesson URLs. The
                // length extra is not checked here.
                Utils.ensureNonNull(learnerName, sessionStartAt, learnerPhotoUrl, hmac);

                if (lessonId == null) {

                    Utils.ensureNonNull(learnerSideLessonUrl, teacherSideLessonUrl);
                }

                ensureAuthorized(this);

                SessionRequest sessionRequest = createSessionRequest(this, learnerName, lessonId, sessionStartAt, learnerPhotoUrl, hmac, length, learnerSideLessonUrl, teacherSideLessonUrl, target);

                Bundle bundle = new Bundle();
                bundle.putSerializable(CREATE_SESSION_REQUEST_RET_SESSION_REQUEST, sessionRequest);

                sendSuccess(bundle, resultReceiver);

            } catch (IOException e) {

                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (LiveSDKException e) {

                sendFailure(e, resultReceiver);
            }

        } else if (methodName.equals(GET_SESSION_REQUEST)) {

            String sessionRequestId = intent.getStringExtra(GET_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID);

            // Without an explicit id, the id stored by the last START_SESSION is used. If neither
            // exists, the null check below fails.
            if (sessionRequestId == null) {

                sessionRequestId = getLatestSessionRequestId(this);
            }

            try {

                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);

                SessionRequest sessionRequest = getSessionRequest(this, sessionRequestId, target);

                Bundle bundle = new Bundle();
                bundle.putSerializable(GET_SESSION_REQUEST_RET_SESSION_REQUEST, sessionRequest);
                // Locale and query map come from the values the last START_SESSION stored, not
                // from the fetched request. getQueryMap yields null when no map was stored.
                bundle.putSerializable(GET_SESSION_REQUEST_RET_LOCALE, getLessonLocale(this));
                bundle.putSerializable(GET_SESSION_REQUEST_RET_QUERY_MAP, getQueryMap(this));

                // Token and app version are added only when a token is read here. The token was
                // required by ensureAuthorized just above, but it is read again at this point.
                String token = getLiveToken(this);

                if (token != null) {

                    bundle.putString(GET_SESSION_REQUEST_RET_TOKEN, token);
                    bundle.putString(GET_SESSION_REQUEST_RET_VERSION, getVersionString());
                }

                sendSuccess(bundle, resultReceiver);

            } catch (IOException e) {

                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (LiveSDKException e) {

                sendFailure(e, resultReceiver);
            }

        } else if (methodName.equals(GET_SESSION_LESSON)) {

            String sessionRequestId = intent.getStringExtra(GET_SESSION_LESSON_PARAM_SESSION_REQUEST_ID);

            try {

                // The session request id must be given explicitly here; unlike
                // GET_SESSION_REQUEST, this branch does not fall back to the latest stored id.
                Utils.ensureNonNull(sessionRequestId);

                ensureAuthorized(this);
                Lesson lesson = getSessionLesson(this, sessionRequestId, target);

                Bundle bundle = new Bundle();
                bundle.putSerializable(GET_SESSION_LESSON_RET_LESSON, lesson);

                sendSuccess(bundle, resultReceiver);

            } catch (IOException e) {

                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (LiveSDKException e) {

                sendFailure(e, resultReceiver);
            }

        } else if (methodName.equals(CANCEL_SESSION_REQUEST)) {

            String sessionRequestId = intent.getStringExtra(CANCEL_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID);

            try {

                // The id is required. The server's updated SessionRequest is returned under the
                // shared "sessionRequest" key.
                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);
                SessionRequest sessionRequest = cancelSessionRequest(this, sessionRequestId, target);

                Bundle bundle = new Bundle();
                bundle.putSerializable(CANCEL_SESSION_REQUEST_RET_SESSION_REQUEST, sessionRequest);

                sendSuccess(bundle, resultReceiver);

            } catch (IOException e) {

                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (LiveSDKException e) {

                sendFailure(e, resultReceiver);
            }

        } else if (methodName.equals(SEND_SESSION_FEEDBACK)) {

            String sessionRequestId = intent.getStringExtra(SEND_SESSION_FEEDBACK_PARAM_SESSION_REQUEST_ID);
            SessionRequest.CallQuality callQuality = (SessionRequest.CallQuality) intent.getSerializableExtra(SEND_SESSION_FEEDBACK_PARAM_CALL_QUALITY);
            // teacherWasUnderstandable defaults to true when the extra is missing. callQuality and
            // teacherHelpfulness must be present because sendSessionFeedback reads their value
            // fields.
            boolean teacherWasUnderstandable = intent.getBooleanExtra(SEND_SESSION_FEEDBACK_PARAM_TEACHER_WAS_UNDERSTANDABLE, true);
            SessionRequest.TeacherHelpfulness teacherHelpfulness = (SessionRequest.TeacherHelpfulness) intent.getSerializableExtra(SEND_SESSION_FEEDBACK_PARAM_TEACHER_HELPFULNESS);

            try {

                Utils.ensureNonNull(sessionRequestId, callQuality, teacherHelpfulness);

                ensureAuthorized(this);
                SessionRequest sessionRequest = sendSessionFeedback(this, sessionRequestId, callQuality, teacherWasUnderstandable, teacherHelpfulness, target);

                Bundle bundle = new Bundle();
                bundle.putSerializable(SEND_SESSION_FEEDBACK_RET_SESSION_REQUEST, sessionRequest);

                sendSuccess(bundle, resultReceiver);

            } catch (IOException e) {

                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (LiveSDKException e) {

                sendFailure(e, resultReceiver);
            }

        } else if (methodName.equals(START_SESSION)) {

            String sessionRequestId = intent.getStringExtra(START_SESSION_PARAM_SESSION_REQUEST_ID);
            Locale lessonLocale = (Locale) intent.getSerializableExtra(START_SESSION_PARAM_LESSON_LOCALE);
            HashMap<String, String> paramMap = (HashMap<String, String>) intent.getSerializableExtra(START_SESSION_PARAM_LESSON_CONTENT_URL_QUERY_PARAMS);
            // Replaces any earlier session-ended receiver, even with null, before the request is
            // checked, so it changes even when startSession fails.
            onSessionEndedReceiver = (ResultReceiver) intent.getParcelableExtra(ON_SESSION_ENDED_RESULT_RECEIVER);

            try {

                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);
                // startSession writes the locale, test flag, query map, latest id and session type
                // as it goes. Some of these may already be saved when it throws later.
                Bundle bundle = startSession(this, sessionRequestId, lessonLocale, paramMap, target);

                sendSuccess(bundle, resultReceiver);

            } catch (IOException e) {

                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (InterruptedException e) {

                // An interrupted wait is reported to the caller as a NetworkException, the same as
                // a transport failure.
                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (LiveSDKException e) {

                sendFailure(e, resultReceiver);
            }

        } else if (methodName.equals(LEFT_SESSION)) {

            // Uses the receiver from START_SESSION, not this intent's resultReceiver. A second
            // LEFT_SESSION without a new START_SESSION finds null and does nothing.
            if (onSessionEndedReceiver != null) {

                onSessionEndedReceiver.send(RESULT_SUCCESS, intent.getExtras());
                onSessionEndedReceiver = null;
            }

        } else if (methodName.equals(GET_TEST_SESSION_CONFIG)) {

            try {

                // The flag is set to true before the authorization check, so it stays set even
                // when the rest of this request fails. startSession sets it back to false.
                if (!storeShouldOpenTestSession(this, true)) {

                    Log.i("sharedPrefTestSession", "Shared pref wasn't stored.");
                }

                String name = intent.getStringExtra(GET_TEST_SESSION_PARAMS_PARAM_NAME);

                ensureAuthorized(this);

                LiveAPITestSessionConfigResponseBody testSessionConfigResponseBody = getTestSessionConfig(this, name, target);
                // The decryption key here is the stored client id alone, whereas startSession's
                // initialize appends the session request id to it.
                Bundle decryptedBundle = decryptZoomKeys(getClientId(this), testSessionConfigResponseBody.sessionStartId, testSessionConfigResponseBody.sessionStartCode);

                Bundle bundle = new Bundle();
                bundle.putString(GET_TEST_SESSION_PARAMS_RET_MEETING_ID, testSessionConfigResponseBody.meetingId);
                bundle.putString(GET_TEST_SESSION_PARAMS_RET_LEARNER_NAME, testSessionConfigResponseBody.name);
                bundle.putString(GET_TEST_SESSION_PARAMS_RET_ZOOM_APP_KEY, decryptedBundle.getString(ZOOM_APP_KEY));
                bundle.putString(GET_TEST_SESSION_PARAMS_RET_ZOOM_APP_SECRET, decryptedBundle.getString(ZOOM_APP_SECRET));


                sendSuccess(bundle, resultReceiver);

            } catch (LiveSDKException.UserNotAuthorizedException e) {

                sendFailure(e, resultReceiver);

            } catch (LiveSDKException.AccessForbiddenException e) {

                sendFailure(e, resultReceiver);

            } catch (LiveSDKException.CipherNotValidException e) {

                sendFailure(e, resultReceiver);

            } catch (LiveSDKException.InvalidAuthorizationException e) {

                sendFailure(e, resultReceiver);

            } catch (LiveSDKException.NetworkException e) {

                sendFailure(e, resultReceiver);

            } catch (LiveSDKException.InvalidRequestException e) {

                sendFailure(e, resultReceiver);

            } catch (LiveSDKException.CheckedNullException e) {

                sendFailure(e, resultReceiver);

            } catch (IOException e) {

                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (LiveSDKException.ResourceNotFoundException e) {

                sendFailure(e, resultReceiver);
            }

        } else if (methodName.equals(GET_SHOULD_OPEN_TEST_SESSION)) {

            // Reads the flag written by GET_TEST_SESSION_CONFIG (true) and START_SESSION (false).
            // It reads false when the flag was never stored.
            boolean shouldOpen = getShouldOpenTestSession(this);
            Bundle bundle = new Bundle();
            bundle.putBoolean(GET_SHOULD_OPEN_TEST_SESSION_RET_SHOULD_OPEN, shouldOpen);

            sendSuccess(bundle, resultReceiver);

        } else if (methodName.equals(SEND_HELP_REQUEST)) {

            String typeString = intent.getStringExtra(SEND_HELP_REQUEST_PARAM_TYPE_STRING);

            try {

                // Requires a stored latest session request id, which only startSession writes.
                // sendHelpRequest reads that id from preferences again rather than receiving it.
                Utils.ensureNonNull(typeString, getLatestSessionRequestId(this));

                ensureAuthorized(this);
                sendHelpRequest(this, typeString, target);
                sendSuccess(null, resultReceiver);

            } catch (IOException e) {

                sendFailure(new LiveSDKException.NetworkException(e), resultReceiver);

            } catch (LiveSDKException e) {

                sendFailure(e, resultReceiver);
            }
        }
    }

    /**
     * Builds the client on the first call after creation or after a target switch, then returns
     * the cached one. The target is used only while building; a later call with a different target
     * gets the old client unless _api was cleared first.
     */
    private LiveAPIService getLiveAPIService(final Context context, LiveSDKTarget target) throws LiveSDKException.CheckedNullException {

        if (_api == null) {

            // Dates travel as epoch-millisecond longs in both directions. Any SessionRequest in a
            // response is deserialized through the custom adapter below.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                        @Override
                        public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
                            return new Date(element.getAsJsonPrimitive().getAsLong());
                        }
                    })
                    .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                        @Override
                        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                            return new JsonPrimitive(src.getTime());
                        }
                    })
                    .registerTypeAdapter(SessionRequest.class, new JsonDeserializer<SessionRequest>() {
                        @Override
                        public SessionRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

                            // Deserializes into RawSessionRequest rather than SessionRequest, so
                            // this adapter is not invoked again for the same JSON. timeDifference
                            // is local time minus the server's currentTime. Example: currentTime
                            // 1,000,000 and local getTime() 1,000,750 give 750; a device clock
                            // behind the server gives a negative value.
                            RawSessionRequest raw = context.deserialize(json.getAsJsonObject(), RawSessionRequest.class);
                            raw.timeDifference = (new Date().getTime() - raw.currentTime);

                            return raw;
                        }
                    })
                    .create();


            // The resource id is resolved to a URL only while the client is built below. This is
            // why a target change must clear _api.
            int rawBaseUrl = getBaseUrlResource(target);

            Interceptor authInterceptor = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    // The token is read from preferences on every request. A token stored by
                    // authorize or removed by deauthorize takes effect on the next request without
                    // rebuilding the client.
                    String token = getLiveToken(context);

                    if (token != null) {

                        String versionString = getVersionString();

                        // Both headers are added only when a token exists. Requests sent before
                        // authorization carry neither the bearer token nor the version header.
                        original = original.newBuilder()
                                .addHeader("Authorization", "Bearer " + token)
                                .addHeader("kz-sdk-version", versionString)
                                .build();
                    }

                    return chain.proceed(original);
                }
            };

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(authInterceptor)
                    .build();

            // Requests and responses use the Gson instance above and go through the interceptor
            // via the custom OkHttpClient.
            _api = new Retrofit
                    .Builder()
                    .client(httpClient)
                    .baseUrl(context.getString(rawBaseUrl))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(LiveAPIService.class);
        }

        return _api;
    }

    /**
     * Returns the versionName of the app package that hosts this service, or "N/A" when the
     * package info cannot be found.
     */
    private String getVersionString() {

        String versionString;

        try {

            versionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {

            versionString = "N/A";
        }

        return versionString;
    }

    /**
     * PRODUCTION maps to production_base_url. Every other constant takes the default branch and
     * gets sandbox_base_url. A null target fails the check first.
     */
    private int getBaseUrlResource(LiveSDKTarget target) throws LiveSDKException.CheckedNullException {

        Utils.ensureNonNull(target);

        switch (target) {

            case PRODUCTION:

                return R.string.production_base_url;

            default:

                return R.string.sandbox_base_url;
        }
    }

    /**
     * Returns null when no authorization is stored. isAuthorized, ensureAuthorized and the
     * interceptor all rely on this null.
     */
    private String getLiveToken(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(LIVE_TOKEN_KEY, null);
    }

    /**
     * Returns the client id saved by authorize. It is the key material, or the start of it, for
     * decryptZoomKeys in both the test-session and session paths.
     */
    private String getClientId(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(CLIENT_ID_KEY, "");
    }

    private String getLearnerId(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(LEARNER_ID_KEY, null);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded. Callers here only log a
     * false result.
     */
    private boolean storeShouldOpenTestSession(Context context, boolean value) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SHOULD_OPEN_TEST_SESSION_KEY, value)
                .commit();
    }

    private boolean getShouldOpenTestSession(Context context) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .getBoolean(SHOULD_OPEN_TEST_SESSION_KEY, false);
    }

    private boolean clearShouldOpenTestSession(Context context) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(SHOULD_OPEN_TEST_SESSION_KEY)
                .commit();
    }

    /**
     * Written only by startSession, and before the status checks, so the id of a canceled session
     * is still recorded as the latest.
     */
    private boolean storeLatestSessionRequestId(Context context, String value) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putString(LATEST_SESSION_REQUEST_ID_KEY, value)
                .commit();
    }

    private String getLatestSessionRequestId(Context context) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .getString(LATEST_SESSION_REQUEST_ID_KEY, null);
    }

    private boolean clearLatestSessionRequestId(Context context) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(LATEST_SESSION_REQUEST_ID_KEY)
                .commit();
    }

    /**
     * value must be non-null because getCountry and getLanguage are called on it. startSession
     * substitutes Locale.getDefault() for a missing locale.
     */
    private boolean storeLessonLocale(Context context, Locale value) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putString(LESSON_LOCALE_COUNTRY_KEY, value.getCountry())
                .putString(LESSON_LOCALE_LANGUAGE_KEY, value.getLanguage())
                .commit();
    }

    /**
     * Example: stored language "en" and country "US" rebuild new Locale("en", "US"). Each part is
     * read with its own preference lookup.
     */
    private Locale getLessonLocale(Context context) {

        String country = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .getString(LESSON_LOCALE_COUNTRY_KEY, "");

        String language = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .getString(LESSON_LOCALE_LANGUAGE_KEY, "");

        return new Locale(language, country);
    }

    private boolean clearLessonLocale(Context context) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(LESSON_LOCALE_LANGUAGE_KEY)
                .remove(LESSON_LOCALE_COUNTRY_KEY)
                .commit();
    }

    /**
     * Writes through the same pattern as storeLessonLocale, but under the audio-video test keys,
     * so the two locales are stored independently.
     */
    private boolean storeAudioVideoTestLocale(Context context, Locale value) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putString(AUDIO_VIDEO_TEST_LOCALE_COUNTRY_KEY, value.getCountry())
                .putString(AUDIO_VIDEO_TEST_LOCALE_LANGUAGE_KEY, value.getLanguage())
                .commit();
    }

    private Locale getAudioVideoTestLocale(Context context) {

        String country = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .getString(AUDIO_VIDEO_TEST_LOCALE_COUNTRY_KEY, "");

        String language = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .getString(AUDIO_VIDEO_TEST_LOCALE_LANGUAGE_KEY, "");

        return new Locale(language, country);
    }

    private boolean clearAudioVideoTestLocale(Context context) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(AUDIO_VIDEO_TEST_LOCALE_LANGUAGE_KEY)
                .remove(AUDIO_VIDEO_TEST_LOCALE_COUNTRY_KEY)
                .commit();
    }

    /**
     * Example: the map {"a":"1","b":"2"} stores the key set {"a","b"} and the strings
     * queryParamKey_a="1" and queryParamKey_b="2", all in one commit.
     */
    private boolean storeQueryMap(Context context, HashMap<String, String> map) {

        SharedPreferences.Editor editor = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(QUERY_MAP_KEYS, map.keySet());

        for (HashMap.Entry<String, String> entry : map.entrySet()) {

            editor.putString(QUERY_PARAM_KEY_PREFIX + entry.getKey(), entry.getValue());
        }

        return editor.commit();
    }

    /**
     * Returns null when no key set is stored. A key whose prefixed value entry is missing is
     * mapped to null instead of being skipped.
     */
    private HashMap<String, String> getQueryMap(Context context) {

        Set<String> keys = context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getStringSet(QUERY_MAP_KEYS, null);

        if (keys == null) {

            return null;
        }

        HashMap<String, String> map = new HashMap<>(keys.size());

        for (String key : keys) {

            String value = context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(QUERY_PARAM_KEY_PREFIX + key, null);

            map.put(key, value);
        }

        return map;
    }

    /**
     * Needs the stored key set to find the prefixed entries, so it reads the set before removing
     * QUERY_MAP_KEYS. All removals are made in one commit.
     */
    private boolean clearQueryMap(Context context) {

        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE);

        Set<String> keys = sharedPreferences.getStringSet(QUERY_MAP_KEYS, null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(QUERY_MAP_KEYS);

        if (keys == null) {

            return editor.commit();
        }

        for (String key : keys) {

            editor.remove(QUERY_PARAM_KEY_PREFIX + key);
        }

        return editor.commit();
    }

    private boolean storeSDKTarget(Context context, LiveSDKTarget target) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putString(SDK_TARGET_KEY, target.name())
                .commit();
    }

    /**
     * Returns null when nothing is stored. A stored name that matches no current constant makes
     * valueOf throw IllegalArgumentException.
     */
    private LiveSDKTarget getSDKTarget(Context context) {

        String targetString = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .getString(SDK_TARGET_KEY, null);

        if (targetString != null) {

            return LiveSDKTarget.valueOf(targetString);
        }

        return null;
    }

    private boolean clearSDKTarget(Context context) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(SDK_TARGET_KEY)
                .commit();
    }

    /**
     * Stores the enum name. startSession calls this only when the session request reports a
     * non-null type.
     */
    private boolean storeLatestSessionType(Context context, SessionRequest.SessionType value) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putString(LATEST_SESSION_TYPE_KEY, value.name())
                .commit();
    }

    /**
     * Reverses storeLatestSessionType with valueOf; it returns null when no type was stored.
     */
    private SessionRequest.SessionType getLatestSessionType(Context context) {

        String typeString = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .getString(LATEST_SESSION_TYPE_KEY, null);

        if (typeString != null) {

            return SessionRequest.SessionType.valueOf(typeString);
        }

        return null;
    }

    private boolean clearLatestSessionType(Context context) {

        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(LATEST_SESSION_TYPE_KEY)
                .commit();
    }

    /**
     * Turns an HTTP error status into a typed exception carrying the error body text. 400, 401,
     * 403 and 404 map to dedicated exceptions, and any other status from 400 up becomes
     * NetworkException. Example: 500 or 429 gives NetworkException, while a status below 400
     * returns normally and the caller reads body().
     */
    private <T> void throwsExceptionIfResponseError(retrofit2.Response<T> response) throws LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException {

        try {

            int statusCode = response.code();

            if (statusCode == 400) {

                // Reading errorBody() can itself fail with IOException; the catch below turns such
                // a failure into a NetworkException.
                throw new LiveSDKException.InvalidRequestException(response.errorBody().string());

            } else if (statusCode == 401) {

                throw new LiveSDKException.InvalidAuthorizationException(response.errorBody().string());

            } else if (statusCode == 403) {

                throw new LiveSDKException.AccessForbiddenException(response.errorBody().string());

            } else if (statusCode == 404) {

                throw new LiveSDKException.ResourceNotFoundException(response.errorBody().string());

            } else if (statusCode >= 400) {

                throw new LiveSDKException.NetworkException(response.errorBody().string());
            }

        } catch (IOException e) {

            throw new LiveSDKException.NetworkException(e);
        }
    }

    /**
     * Delegates to getLearnerId, so it returns null when no learner is authorized.
     */
    private String getAuthorizedLearnerId(Context context) {

        return getLearnerId(context);
    }

    /**
     * Authorization means only that a token is stored; the token itself is not validated here.
     */
    private boolean isAuthorized(Context context) {

        return getLiveToken(context) != null;
    }

    /**
     * With no receiver, the result is dropped silently.
     */
    private void sendSuccess(Bundle resultData, ResultReceiver resultReceiver) {

        if (resultReceiver != null) {

            resultReceiver.send(RESULT_SUCCESS, resultData);
        }
    }

    /**
     * The exception travels as a Serializable under CAUSE next to RESULT_FAILURE, so callers tell
     * failure from success by the result code.
     */
    private void sendFailure(LiveSDKException e, ResultReceiver resultReceiver) {

        if (resultReceiver != null) {

            Bundle resultData = new Bundle();
            resultData.putSerializable(CAUSE, e);

            resultReceiver.send(RESULT_FAILURE, resultData);
        }
    }

    /**
     * Called by every network-backed handler except AUTHORIZE, which has the opposite
     * precondition, and SEND_LEARNER_JOINED's failures are only printed.
     */
    private void ensureAuthorized(Context context) throws LiveSDKException.UserNotAuthorizedException {

        if (!isAuthorized(context)) {

            throw new LiveSDKException.UserNotAuthorizedException("The user is unauthorized to call this method. Call authorize first.");
        }
    }

    /**
     * Requires that no token be stored yet. The request therefore goes out without an
     * Authorization header, because the interceptor finds no token. On success, the returned
     * token, the client id and the learner id are saved in one commit.
     */
    private void authorize(Context context, String clientId, String learnerId, String hmac, LiveSDKTarget target) throws IOException, LiveSDKException.AlreadyAuthorizedException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.InvalidRequestException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException, LiveSDKException.AuthorizationException, LiveSDKException.CheckedNullException {

        if (isAuthorized(context)) {

            throw new LiveSDKException.AlreadyAuthorizedException("User is already authorized. To reauthorize, please first deauthorize.");
        }

        retrofit2.Response<LiveAPIResponse<LiveAPIAuthResponseBody>> response = getLiveAPIService(context, target).authorize(new LiveAPIAuthPartnerRequestBody(clientId, learnerId, hmac)).execute();

        throwsExceptionIfResponseError(response);

        // A failed commit is reported as AuthorizationException even though the server call itself
        // succeeded.
        if (!context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putString(LIVE_TOKEN_KEY, response.body().data.token)
                .putString(CLIENT_ID_KEY, clientId)
                .putString(LEARNER_ID_KEY, learnerId)
                .commit()) {

            throw new LiveSDKException.AuthorizationException("Authorization data couldn't be stored.");
        }
    }

    /**
     * Ends Zoom activity first, then removes token, client id and learner id. Other stored values
     * such as the target, locales, query map, latest session id and test flag stay.
     */
    private void deauthorize(Context context) throws LiveSDKException.DeauthorizationException {

        ZoomSDK sdk = ZoomSDK.getInstance();
        MeetingService meetingService = sdk.getMeetingService();

        // The meeting service may be null; leaving a meeting is skipped then, but logoutZoom is
        // still called.
        if (meetingService != null) {
            meetingService.leaveCurrentMeeting(true);
        }

        sdk.logoutZoom();

        if (!context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(LIVE_TOKEN_KEY)
                .remove(CLIENT_ID_KEY)
                .remove(LEARNER_ID_KEY)
                .commit()) {

            throw new LiveSDKException.DeauthorizationException("Authorization data couldn't be removed.");
        }
    }

    private ArrayList<Date> getNextAvailableTimes(Context context, SessionRequest.SessionLength length, LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException , LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {

        // Converts the optional length to its integer value, or null, before the request. The
        // availability dates are deserialized by the epoch-millisecond Date adapter.
        retrofit2.Response<LiveAPIResponse<ArrayList<Date>>> response = getLiveAPIService(context, target).getAvailabilities(length != null ? Integer.valueOf(length.value) : null).execute();

        throwsExceptionIfResponseError(response);

        return response.body().data;
    }

    private SessionRequest createSessionRequest(Context context, String learnerName, String lessonId, Date sessionStartAt, String learnerPhotoUrl, String hmac, SessionRequest.SessionLength length, String learnerSideLessonUrl, String teacherSideLessonUrl, LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {

        // All arguments go into one request body. The SessionRequest in the response passes
        // through the custom adapter, so its timeDifference is already set.
        retrofit2.Response<LiveAPIResponse<SessionRequest>> response = getLiveAPIService(context, target)
                .createSessionRequest(new LiveAPISessionRequestRequestBody(learnerName, lessonId, sessionStartAt, learnerPhotoUrl, hmac, length, learnerSideLessonUrl, teacherSideLessonUrl))
                .execute();

        throwsExceptionIfResponseError(response);

        return response.body().data;
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first. Example: "1aF0" gives data[0] =
     * (1 << 4) + 10 = 26 and data[1] = (15 << 4) + 0 = 240, stored as the byte -16.
     */
    private byte[] hexStringToByteArray(String s) {

        int len = s.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i+= 2) {

            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }

        return data;
    }

    /**
     * The key string is encoded with the platform's default charset before hashing, so the same
     * characters must give the same bytes on the encrypting side. SHA-256 yields 32 bytes, which
     * makes this AES with a 256-bit key. The input is hex text, and the decrypted bytes are read
     * as UTF-8.
     */
    private String decrypt(String key, String input) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {

        // The AES key is the SHA-256 digest of the key string; the IV is all zeros.
        byte[] keyBytes = key.getBytes(Charset.defaultCharset());
        MessageDigest sha = MessageDigest.getInstance("SHA-256");

        byte[] keyDigestBytes = sha.digest(keyBytes);

        SecretKeySpec secretKeySpec = new SecretKeySpec(keyDigestBytes, "AES");

        // CBC with PKCS5 padding. A wrong key or corrupt data usually shows up in doFinal as
        // BadPaddingException, which decryptZoomKeys reports as CipherNotValidException.
        Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] encrypted = hexStringToByteArray(input);
        decipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));

        byte[] decrypted = decipher.doFinal(encrypted);

        return new String(decrypted, "UTF-8");
    }

    /**
     * Decrypts both values with the same key and returns them under ZOOM_APP_KEY and
     * ZOOM_APP_SECRET. Any cipher failure, or the UTF-8 decoding step, becomes
     * CipherNotValidException, and no partial result is returned.
     */
    private Bundle decryptZoomKeys(String key, String encryptedAppKey, String encryptedAppSecret) throws LiveSDKException.CipherNotValidException {

        String appKey;
        String appSecret;

        try {

            appKey = decrypt(key, encryptedAppKey);
            appSecret = decrypt(key, encryptedAppSecret);

        } catch (GeneralSecurityException e) {

            throw new LiveSDKException.CipherNotValidException("Decryption failed.", e);

        } catch (UnsupportedEncodingException e) {

            throw new LiveSDKException.CipherNotValidException("Decryption failed with unsupported encoding.", e);
        }

        Bundle bundle = new Bundle();
        bundle.putString(ZOOM_APP_KEY, appKey);
        bundle.putString(ZOOM_APP_SECRET, appSecret);

        return bundle;
    }

    /**
     * Fetches the session config for one request id and returns only the decrypted app key and
     * secret, under the START_SESSION reply keys. startSession adds the rest of the reply.
     */
    private Bundle initialize(Context context, String sessionRequestId, LiveSDKTarget target) throws IOException, InterruptedException, LiveSDKException.AlreadyAuthorizedException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.InvalidRequestException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException, LiveSDKException.SessionCanceledException, LiveSDKException.NetworkUnavailableException, LiveSDKException.DeviceNotSupportedException, LiveSDKException.InitializationException, LiveSDKException.CipherNotValidException, LiveSDKException.CheckedNullException {

        retrofit2.Response response = getLiveAPIService(context, target).getSessionConfig(sessionRequestId).execute();

        throwsExceptionIfResponseError(response);

        // The key is the stored client id followed by the session request id. Example: client id
        // "c1" and request id "r9" give the key string "c1r9" before hashing.
        Bundle decryptedBundle = decryptZoomKeys(getClientId(context) + sessionRequestId, ((LiveAPIResponse<LiveAPISessionConfigResponseBody>)response.body()).data.sessionStartId, ((LiveAPIResponse<LiveAPISessionConfigResponseBody>)response.body()).data.sessionStartCode);

        Bundle bundle = new Bundle();
        bundle.putString(START_SESSION_RET_ZOOM_APP_KEY, decryptedBundle.getString(ZOOM_APP_KEY));
        bundle.putString(START_SESSION_RET_ZOOM_APP_SECRET, decryptedBundle.getString(ZOOM_APP_SECRET));

        return bundle;
    }

    /**
     * Reports whether the Zoom SDK singleton has been initialized.
     */
    private boolean isInitialized() {

        ZoomSDK sdk = ZoomSDK.getInstance();
        return sdk.isInitialized();
    }

    /**
     * Returns the data field of the response, which may be null. startSession checks that case
     * explicitly.
     */
    private SessionRequest getSessionRequest(Context context, String sessionRequestId, LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {

        retrofit2.Response<LiveAPIResponse<SessionRequest>> response = getLiveAPIService(context, target).getSessionRequest(sessionRequestId).execute();

        throwsExceptionIfResponseError(response);

        return response.body().data;
    }

    /**
     * Fetches the lesson attached to a session request, after the same error-status check as the
     * other calls.
     */
    private Lesson getSessionLesson(Context context, String sessionRequestId, LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {

        retrofit2.Response<LiveAPIResponse<Lesson>> response = getLiveAPIService(context, target).getSessionLesson(sessionRequestId).execute();

        throwsExceptionIfResponseError(response);

        return response.body().data;
    }

    /**
     * Cancels on the server and returns the updated SessionRequest from the response.
     */
    private SessionRequest cancelSessionRequest(Context context, String sessionRequestId, LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {

        retrofit2.Response<LiveAPIResponse<SessionRequest>> response = getLiveAPIService(context, target).cancelSessionRequest(sessionRequestId).execute();

        throwsExceptionIfResponseError(response);

        return response.body().data;
    }

    /**
     * Sends the enums' value fields rather than the enums themselves; both enums must be non-null.
     */
    private SessionRequest sendSessionFeedback(Context context, String sessionRequestId, SessionRequest.CallQuality callQuality, boolean teacherWasUnderstandable, SessionRequest.TeacherHelpfulness helpfulness, LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {

        retrofit2.Response<LiveAPIResponse<SessionRequest>> response = getLiveAPIService(context, target).sendSessionFeedback(sessionRequestId, callQuality.value, teacherWasUnderstandable, helpfulness.value).execute();

        throwsExceptionIfResponseError(response);

        return response.body().data;
    }

    /**
     * Steps run in a fixed order. First the lesson locale, test flag and query map are stored.
     * Then the request is fetched, its id is stored as the latest, and its status and type are
     * checked and stored. Last, initialize fetches and decrypts the app credentials. The meeting
     * id, learner name and session type are then added to that Bundle.
     */
    private Bundle startSession(Context context, String sessionRequestId, Locale lessonLocale, HashMap<String, String> paramMap, LiveSDKTarget target) throws IOException, InterruptedException, LiveSDKException.AlreadyAuthorizedException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.AccessForbiddenException, LiveSDKException.InvalidRequestException, LiveSDKException.NetworkException, LiveSDKException.LatestSessionRequestIdNotStoredException, LiveSDKException.SessionCanceledException, LiveSDKException.NetworkUnavailableException, LiveSDKException.DeviceNotSupportedException, LiveSDKException.InitializationException, LiveSDKException.SessionException, LiveSDKException.LatestSessionTypeNotStoredException, LiveSDKException.CipherNotValidException, LiveSDKException.InvalidSessionStatusException, LiveSDKException.CheckedNullException {

        // A missing locale is replaced by the device default, so GET_LESSON_LOCALE and
        // GET_SESSION_REQUEST afterwards report that default.
        storeLessonLocale(context, lessonLocale == null ? Locale.getDefault() : lessonLocale);

        if (!storeShouldOpenTestSession(context, false)) {

            Log.i("sharedPrefTestSession", "Shared pref wasn't stored.");
        }

        // A missing map clears any map stored by an earlier session, so GET_SESSION_REQUEST does
        // not return stale parameters.
        if (paramMap != null) {

            storeQueryMap(context, paramMap);

        } else {

            clearQueryMap(context);
        }

        SessionRequest sessionRequest = getSessionRequest(context, sessionRequestId, target);

        if (sessionRequest == null) {

            throw new LiveSDKException.ResourceNotFoundException("A session request with the provided id was not found.");
        }

        // Stored before the status checks, so GET_SESSION_REQUEST and SEND_HELP_REQUEST use this
        // id even when the session turns out to be canceled.
        if (!storeLatestSessionRequestId(context, sessionRequest._id)) {

            throw new LiveSDKException.LatestSessionRequestIdNotStoredException("Couldn't store latest session request id.");
        }

        // A null status is rejected; a request canceled by either teacher or learner throws
        // SessionCanceledException before any credentials are fetched.
        if (sessionRequest.status == null) {

            throw new LiveSDKException.InvalidSessionStatusException();

        } else if (sessionRequest.status.equals(SessionRequest.Status.TEACHER_CANCELED) || sessionRequest.status.equals(SessionRequest.Status.LEARNER_CANCELED)) {

            throw new LiveSDKException.SessionCanceledException();
        }

        // A null session type is not stored and does not fail; the type previously stored, if any,
        // remains.
        if (sessionRequest.sessionType != null && !storeLatestSessionType(context, sessionRequest.sessionType)) {

            throw new LiveSDKException.LatestSessionTypeNotStoredException("Couldn't store latest session type.");
        }

        // Only reached after all checks pass. Its Bundle already holds the app key and secret
        // under the START_SESSION reply keys.
        Bundle bundle = initialize(context, sessionRequestId, target);

        bundle.putString(START_SESSION_RET_MEETING_ID, sessionRequest.meetingId);
        bundle.putString(START_SESSION_RET_LEARNER_NAME, sessionRequest.learner.name);
        bundle.putSerializable(START_SESSION_RET_SESSION_TYPE, sessionRequest.sessionType);

        return bundle;
    }

    private LiveAPITestSessionConfigResponseBody getTestSessionConfig(Context context, String name, LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {

        // The name is sent as given, and may be null. The response body's meetingId, name and
        // encrypted values are read by the GET_TEST_SESSION_CONFIG handler.
        retrofit2.Response<LiveAPIResponse<LiveAPITestSessionConfigResponseBody>> response = getLiveAPIService(context, target).getTestSessionConfig(name).execute();

        throwsExceptionIfResponseError(response);

        return response.body().data;
    }

    private void sendHelpRequest(Context context, String typeString, LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {

        // The session request id comes from preferences, not from a parameter. Its value is the
        // one the handler checked just before calling this method.
        retrofit2.Response response = getLiveAPIService(context, target).sendHelpRequest(getLatestSessionRequestId(this), typeString).execute();

        throwsExceptionIfResponseError(response);
    }
}
