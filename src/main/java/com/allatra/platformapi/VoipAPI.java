package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telvolor.android.livesdk.LiveSDK;
import com.telvolor.android.livesdk.LiveSDKException;
import com.telvolor.android.livesdk.LiveSDKOnLeftSessionListener;
import com.telvolor.android.livesdk.LiveSDKResultListener;
import com.telvolor.android.livesdk.LiveSDKTarget;
import com.telvolor.android.livesdk.SessionRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Live tutor sessions for JavaScript (javaBridge.voip*), through com.telvolor.android.livesdk.LiveSDK.
 * Each method takes the JSON that JavaScript passed. If it holds a 'resultCallback', the outcome is
 * sent to the handler as message 20000 with the JSON object { 'callback': <resultCallback>,
 * 'success': true, ...result } or { 'callback': <resultCallback>, 'success': false, 'error':
 * <the SDK exception's class name>, 'code': <its code>, 'message': <text> }. Dates are epoch ms,
 * locales are names like "en_US", session lengths are minutes and ratings are their values.
 */
public class VoipAPI {

    private static final int VOIP_CALLBACK = 20000;

    // Communication module
    private Handler mHandler;
    private Context mContext;

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                @Override
                public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(src.getTime());
                }
            })
            .create();

    public VoipAPI(Context context, Handler resultsHandler) {
        mHandler = resultsHandler;
        mContext = context;
    }

    /**
     * @param params { ['target': "SANDBOX" | "PRODUCTION",] 'resultCallback': <id> }; the sandbox is the
     *               default.
     */
    public void initialize(Context context, String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            String target = string(json, "target");
            if (target == null) {
                LiveSDK.initialize(context);
            } else {
                LiveSDK.initialize(context, LiveSDKTarget.valueOf(target));
            }
            succeed(json, new JSONObject());
        } catch (LiveSDKException | IllegalArgumentException e) {
            fail(json, e);
        }
    }

    /**
     * @param params { 'clientId': <id>, 'learnerId': <id>, 'hmac': <hmac>, 'resultCallback': <id> }
     */
    public void authorize(String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            LiveSDK.getInstance().authorize(string(json, "clientId"), string(json, "learnerId"),
                    string(json, "hmac"), new Reply<Void>(json));
        } catch (RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * @param params { 'resultCallback': <id> }; the result is { 'authorized': <bool>, 'learnerId': <id>
     *               if authorized }.
     */
    public void isAuthorized(String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            LiveSDK.getInstance().getAuthorizedLearnerId(new Reply<String>(json) {
                @Override
                void put(JSONObject result, String learnerId) throws JSONException {
                    result.put("authorized", learnerId != null);
                    result.put("learnerId", learnerId);
                }
            });
        } catch (RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * @param params { 'resultCallback': <id> }
     */
    public void deauthorize(String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            LiveSDK.getInstance().deauthorize(new Reply<Void>(json));
        } catch (RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * @param params { ['sessionLength': <minutes>,] 'resultCallback': <id> }; the result is { 'times':
     *               [<ms>, ...] }.
     */
    public void getNextAvailableTimes(String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            LiveSDK.getInstance().getNextAvailableTimes(sessionLength(json), new Reply<ArrayList<Date>>(json) {
                @Override
                void put(JSONObject result, ArrayList<Date> dates) throws JSONException {
                    JSONArray times = new JSONArray();
                    for (Date date : dates) {
                        times.put(date.getTime());
                    }
                    result.put("times", times);
                }
            });
        } catch (LiveSDKException | RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * @param params { 'learnerName', 'lessonId' | ('learnerSideLessonUrl' and 'teacherSideLessonUrl'),
     *               'sessionStartAt': <ms>, 'learnerPhotoUrl', 'hmac', ['sessionLength': <minutes>,]
     *               'resultCallback': <id> }; the result is { 'sessionRequest': <request> }.
     */
    public void createSessionRequest(String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            Date sessionStartAt = json.has("sessionStartAt") ? new Date(json.getLong("sessionStartAt")) : null;
            LiveSDK.getInstance().createSessionRequest(string(json, "learnerName"), string(json, "lessonId"),
                    sessionStartAt, string(json, "learnerPhotoUrl"), string(json, "hmac"), sessionLength(json),
                    string(json, "learnerSideLessonUrl"), string(json, "teacherSideLessonUrl"),
                    new SessionRequestReply(json));
        } catch (LiveSDKException | JSONException | RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * @param params { 'sessionRequestId': <id>, 'resultCallback': <id> }; the result is {
     *               'sessionRequest': <request> }.
     */
    public void cancelSessionRequest(String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            LiveSDK.getInstance().cancelSessionRequest(string(json, "sessionRequestId"), new SessionRequestReply(json));
        } catch (RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * @param params { ['sessionRequestId': <id>,] 'resultCallback': <id> }; without an id, the latest
     *               session started. The result is { 'sessionRequest': <request> }.
     */
    public void getSessionRequest(String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            LiveSDK.getInstance().getSessionRequest(string(json, "sessionRequestId"), new SessionRequestReply(json));
        } catch (RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * Joins the session's meeting, which opens the meeting screen.
     *
     * @param params { 'sessionRequestId': <id>, ['locale': "en_US",] ['lessonContentUrlQueryParams': {
     *               <name>: <value> },] ['leftSessionCallback': <id>,] 'resultCallback': <id> }. When
     *               the learner leaves the meeting, the leftSessionCallback gets { 'initialTime': <ms>,
     *               'timeRemaining': <ms>, 'sessionRequestId': <id> }.
     */
    public void startSession(String params) {
        final JSONObject json = parse(params);
        if (json == null) return;
        try {
            HashMap<String, String> queryParams = null;
            JSONObject query = json.optJSONObject("lessonContentUrlQueryParams");
            if (query != null) {
                queryParams = new HashMap<>();
                for (Iterator<String> names = query.keys(); names.hasNext(); ) {
                    String name = names.next();
                    queryParams.put(name, query.getString(name));
                }
            }
            LiveSDK.getInstance().startSession(string(json, "sessionRequestId"), locale(json), new Reply<Void>(json),
                    queryParams, new LiveSDKOnLeftSessionListener() {
                        @Override
                        public void onLeftSession(long initialTime, long timeRemaining, String sessionRequestId) {
                            if (!json.has("leftSessionCallback")) return;
                            try {
                                JSONObject result = new JSONObject();
                                result.put("callback", json.opt("leftSessionCallback"));
                                result.put("initialTime", initialTime);
                                result.put("timeRemaining", timeRemaining);
                                result.put("sessionRequestId", sessionRequestId);
                                mHandler.sendMessage(mHandler.obtainMessage(VOIP_CALLBACK, result));
                            } catch (JSONException e) {
                                Timber.e(e, "left session");
                            }
                        }
                    });
        } catch (JSONException | RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * @param params { 'resultCallback': <id> }; the result is { 'startingSession': <bool> }.
     */
    public void isStartingSession(String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            succeed(json, new JSONObject().put("startingSession", LiveSDK.getInstance().isStartingSession()));
        } catch (JSONException | RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * @param params { 'sessionRequestId': <id>, 'callQuality': 1-3, 'teacherWasUnderstandable': <bool>,
     *               'teacherHelpfulness': 1-3, 'resultCallback': <id> }; the result is {
     *               'sessionRequest': <request> }.
     */
    public void sendSessionFeedback(String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            SessionRequest.CallQuality callQuality = null;
            for (SessionRequest.CallQuality value : SessionRequest.CallQuality.values()) {
                if (value.value == json.optInt("callQuality")) callQuality = value;
            }
            SessionRequest.TeacherHelpfulness helpfulness = null;
            for (SessionRequest.TeacherHelpfulness value : SessionRequest.TeacherHelpfulness.values()) {
                if (value.value == json.optInt("teacherHelpfulness")) helpfulness = value;
            }
            LiveSDK.getInstance().sendSessionFeedback(string(json, "sessionRequestId"), callQuality,
                    json.optBoolean("teacherWasUnderstandable", true), helpfulness, new SessionRequestReply(json));
        } catch (RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * Opens the audio/video test screen from the given Activity.
     *
     * @param params { ['timeToClose': <ms>,] ['locale': "en_US",] 'resultCallback': <id> }; the screen
     *               closes itself at timeToClose.
     */
    public void startAudioVideoTest(Context context, String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            Date timeToClose = json.has("timeToClose") ? new Date(json.getLong("timeToClose")) : null;
            Locale locale = locale(json);
            LiveSDK.getInstance().startAudioVideoTestActivity(context, timeToClose,
                    locale != null ? locale : Locale.getDefault());
            succeed(json, new JSONObject());
        } catch (JSONException | RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * Ends the SDK; initialize starts it again.
     *
     * @param params { 'resultCallback': <id> }
     */
    public void terminate(String params) {
        JSONObject json = parse(params);
        if (json == null) return;
        try {
            LiveSDK.getInstance();
            LiveSDK.terminate();
            succeed(json, new JSONObject());
        } catch (RuntimeException e) {
            fail(json, e);
        }
    }

    /**
     * Answers the call's resultCallback with the SDK's result; put adds the result's fields.
     */
    private class Reply<T> implements LiveSDKResultListener<T> {
        private final JSONObject params;

        Reply(JSONObject params) {
            this.params = params;
        }

        void put(JSONObject result, T data) throws JSONException {
        }

        @Override
        public void onSuccess(T data) {
            try {
                JSONObject result = new JSONObject();
                put(result, data);
                succeed(params, result);
            } catch (JSONException e) {
                fail(params, e);
            }
        }

        @Override
        public void onFailure(LiveSDKException exception) {
            fail(params, exception);
        }
    }

    private class SessionRequestReply extends Reply<SessionRequest> {
        SessionRequestReply(JSONObject params) {
            super(params);
        }

        @Override
        void put(JSONObject result, SessionRequest sessionRequest) throws JSONException {
            result.put("sessionRequest", new JSONObject(gson.toJson(sessionRequest, SessionRequest.class)));
        }
    }

    private void succeed(JSONObject params, JSONObject result) {
        reply(params, result, true);
    }

    private void fail(JSONObject params, Exception e) {
        Timber.w(e, "voip call failed: %s", params);
        try {
            JSONObject result = new JSONObject();
            result.put("error", e.getClass().getSimpleName());
            if (e instanceof LiveSDKException) {
                result.put("code", ((LiveSDKException) e).getCode());
            }
            result.put("message", e.getMessage());
            reply(params, result, false);
        } catch (JSONException jsonException) {
            Timber.e(jsonException, "voip failure reply");
        }
    }

    private void reply(JSONObject params, JSONObject result, boolean success) {
        if (!params.has("resultCallback")) return;
        try {
            result.put("callback", params.opt("resultCallback"));
            result.put("success", success);
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_CALLBACK, result));
        } catch (JSONException e) {
            Timber.e(e, "voip reply");
        }
    }

    private static JSONObject parse(String params) {
        try {
            return new JSONObject(params == null || params.isEmpty() ? "{}" : params);
        } catch (JSONException e) {
            Timber.e(e, "voip params: %s", params);
            return null;
        }
    }

    private static String string(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    /** "en_US" or "en-US"; null when not given. */
    private static Locale locale(JSONObject json) {
        String name = string(json, "locale");
        return name == null ? null : Locale.forLanguageTag(name.replace('_', '-'));
    }

    /** Null when not given. */
    private static SessionRequest.SessionLength sessionLength(JSONObject json)
            throws LiveSDKException.IllegalParameterException {
        if (json.isNull("sessionLength")) return null;
        int minutes = json.optInt("sessionLength");
        for (SessionRequest.SessionLength length : SessionRequest.SessionLength.values()) {
            if (length.value == minutes) return length;
        }
        throw new LiveSDKException.IllegalParameterException("No session length of " + minutes + " minutes.");
    }
}
