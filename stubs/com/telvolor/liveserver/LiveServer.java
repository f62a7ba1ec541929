/*
 * Stand-in for the live-session server that com.telvolor.android.livesdk talks to (LiveAPIService),
 * which can't be had. It keeps learners' tokens and session requests in memory, offers the free
 * session times that the requests it holds leave (one teacher, so one session at a time), changes
 * a request's status on join, feedback and cancel, and hands out the meeting SDK's key and secret
 * encrypted as LiveService decrypts them. Every answer is {"data": ...}, dates are epoch ms.
 *
 * Start: java -cp target/classes:<gson jar> com.telvolor.liveserver.LiveServer <port>
 * (the app's base URL setting, R.string.sandbox_base_url, names the port).
 */
package com.telvolor.liveserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveServer {

    static final long MINUTE = 60 * 1000L;
    /** Minutes of a session when the client names no length. */
    static final int DEFAULT_LENGTH = 20;
    /** How many free start times an availability answer lists. */
    static final int OFFERED_TIMES = 10;
    static final List<String> HELP_TYPES = Arrays.asList("CANT_JOIN", "NO_TEACHER", "CANT_SEE_TOPIC", "CANT_HEAR");

    /** A session request as stored and sent; the field names are the JSON names. */
    static class SessionRequest {
        String _id;
        String status;
        String sessionType;
        String meetingId;
        Learner learner;
        String lessonId;
        long sessionStartAt;
        int sessionLength;
        String learnerSideLessonUrl;
        String teacherSideLessonUrl;
        Integer callQuality;
        Boolean teacherWasUnderstandable;
        Integer teacherHelpfulness;
        List<String> helpRequests = new ArrayList<>();
        long currentTime;
        transient String owner;

        boolean isCanceled() {
            return status.equals("LEARNER_CANCELED") || status.equals("TEACHER_CANCELED");
        }

        boolean overlaps(long start, long end) {
            return !isCanceled() && sessionStartAt < end && start < sessionStartAt + sessionLength * MINUTE;
        }
    }

    static class Learner {
        String name;
        String photoUrl;
    }

    /** An answer other than 200, with a plain-text reason that the client shows. */
    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    /** The meeting SDK's key and secret that this server hands out, made anew on each start. */
    private final String meetingKey = UUID.randomUUID().toString();
    private final String meetingSecret = UUID.randomUUID().toString();
    /** Bearer token to the learner it was given to ("clientId/learnerId"). */
    private final Map<String, String> learners = new HashMap<>();
    private final Map<String, SessionRequest> requests = new LinkedHashMap<>();
    private long lastId;
    private long lastMeetingId = 100_000_000L;

    private LiveServer(HttpServer http) {
        this.http = http;
    }

    /** Starts answering on the loopback interface; port 0 takes a free one. */
    public static LiveServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final LiveServer server = new LiveServer(http);
        http.createContext("/", exchange -> server.handle(exchange));
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LiveServer server = start(Integer.parseInt(args[0]));
        System.out.println("Live-session server on http://127.0.0.1:" + server.getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        String type = "application/json";
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            if (method.equals("GET") && path.length == 2 && path[0].equals("lessons")) {
                body = lessonPage(path[1], query.get("authToken"));
                type = "text/html; charset=utf-8";
            } else if (method.equals("POST") && path(path, "v1", "auth", "partnerUser")) {
                body = data(authorize(readJson(exchange)));
            } else {
                String learner = learner(exchange.getRequestHeaders().getFirst("Authorization"));
                body = data(route(method, path, query, learner, exchange, base));
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = refusal.getMessage();
            type = "text/plain; charset=utf-8";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, String[] path, Map<String, String> query, String learner,
                         HttpExchange exchange, String base) throws Refusal, IOException {
        if (method.equals("GET") && path(path, "v1", "availabilities")) {
            return freeTimes(query.containsKey("sessionLength") ? number(query.get("sessionLength")) : DEFAULT_LENGTH);
        }
        if (method.equals("POST") && path(path, "v1", "sessionRequests")) {
            return create(readJson(exchange), learner, base);
        }
        if (method.equals("GET") && path(path, "v1", "sessionRequests", "testSessionConfig")) {
            return testSessionConfig(query.get("name"), learner);
        }
        if (path.length >= 3 && path[0].equals("v1") && path[1].equals("sessionRequests")) {
            SessionRequest request = find(path[2], learner);
            if (method.equals("GET") && path.length == 3) {
                return request;
            }
            if (method.equals("GET") && path.length == 4 && path[3].equals("sessionConfig")) {
                return sessionConfig(request, learner);
            }
            if (method.equals("POST") && path.length == 4 && path[3].equals("learnerJoined")) {
                return join(request);
            }
            if (method.equals("PATCH") && path.length == 3 && "cancel".equals(query.get("a"))) {
                return cancel(request);
            }
            if (method.equals("PATCH") && path.length == 3 && "feedback".equals(query.get("a"))) {
                return feedback(request, query);
            }
        }
        if (method.equals("POST") && path.length == 3 && path[0].equals("v1") && path[1].equals("getHelp")) {
            return help(find(path[2], learner), query.get("type"));
        }
        throw new Refusal(404, "No such resource: " + method + " /" + String.join("/", path));
    }

    private Map<String, String> authorize(JsonObject body) throws Refusal {
        String clientId = text(body, "clientId");
        String learnerId = text(body, "learnerId");
        if (clientId == null || learnerId == null || text(body, "hmac") == null) {
            throw new Refusal(400, "clientId, learnerId and hmac are required.");
        }
        String token = UUID.randomUUID().toString();
        learners.put(token, clientId + "/" + learnerId);
        Map<String, String> answer = new HashMap<>();
        answer.put("token", token);
        return answer;
    }

    private String learner(String authorization) throws Refusal {
        String learner = authorization != null && authorization.startsWith("Bearer ")
                ? learners.get(authorization.substring("Bearer ".length())) : null;
        if (learner == null) {
            throw new Refusal(401, "A valid bearer token is required.");
        }
        return learner;
    }

    /** The next start times, on the grid of the session length, that no held session overlaps. */
    private List<Long> freeTimes(int length) throws Refusal {
        if (length <= 0) {
            throw new Refusal(400, "sessionLength must be positive.");
        }
        long slot = length * MINUTE;
        List<Long> times = new ArrayList<>();
        for (long start = (System.currentTimeMillis() / slot + 1) * slot; times.size() < OFFERED_TIMES; start += slot) {
            if (isFree(start, start + slot)) {
                times.add(start);
            }
        }
        return times;
    }

    private boolean isFree(long start, long end) {
        for (SessionRequest request : requests.values()) {
            if (request.overlaps(start, end)) {
                return false;
            }
        }
        return true;
    }

    private SessionRequest create(JsonObject body, String learner, String base) throws Refusal {
        SessionRequest request = new SessionRequest();
        request.learner = new Learner();
        request.learner.name = text(body, "learnerName");
        request.learner.photoUrl = text(body, "learnerPhotoUrl");
        request.lessonId = text(body, "lessonId");
        request.learnerSideLessonUrl = text(body, "learnerSideLessonUrl");
        request.teacherSideLessonUrl = text(body, "teacherSideLessonUrl");
        String length = text(body, "sessionLength");
        request.sessionLength = length != null ? number(length) : DEFAULT_LENGTH;
        if (request.learner.name == null || request.learner.photoUrl == null || text(body, "hmac") == null
                || text(body, "sessionStartAt") == null) {
            throw new Refusal(400, "learnerName, sessionStartAt, learnerPhotoUrl and hmac are required.");
        }
        if (request.lessonId == null && (request.learnerSideLessonUrl == null || request.teacherSideLessonUrl == null)) {
            throw new Refusal(400, "A lessonId, or both lesson URLs, are required.");
        }
        if (request.sessionLength <= 0) {
            throw new Refusal(400, "sessionLength must be positive.");
        }
        request.sessionStartAt = body.get("sessionStartAt").getAsLong();
        if (!isFree(request.sessionStartAt, request.sessionStartAt + request.sessionLength * MINUTE)) {
            throw new Refusal(400, "The time is not available.");
        }
        request._id = String.valueOf(++lastId);
        request.owner = learner;
        request.status = "SCHEDULED";
        request.meetingId = String.valueOf(++lastMeetingId);
        if (request.lessonId != null) {
            request.sessionType = "LESSON";
            if (request.learnerSideLessonUrl == null) {
                request.learnerSideLessonUrl = base + "lessons/" + request.lessonId;
            }
        } else {
            request.sessionType = "CUSTOM";
        }
        request.currentTime = System.currentTimeMillis();
        requests.put(request._id, request);
        return request;
    }

    private SessionRequest find(String id, String learner) throws Refusal {
        SessionRequest request = requests.get(id);
        if (request == null) {
            throw new Refusal(404, "No session request " + id + ".");
        }
        if (!request.owner.equals(learner)) {
            throw new Refusal(403, "The session request " + id + " belongs to another learner.");
        }
        request.currentTime = System.currentTimeMillis();
        return request;
    }

    private Map<String, String> sessionConfig(SessionRequest request, String learner) throws Refusal {
        if (request.isCanceled()) {
            throw new Refusal(400, "The session request was canceled.");
        }
        String key = clientId(learner) + request._id;
        Map<String, String> config = new HashMap<>();
        config.put("sessionStartId", encrypt(key, meetingKey));
        config.put("sessionStartCode", encrypt(key, meetingSecret));
        return config;
    }

    private Map<String, String> testSessionConfig(String name, String learner) throws Refusal {
        if (name == null || name.isEmpty()) {
            throw new Refusal(400, "name is required.");
        }
        String key = clientId(learner);
        Map<String, String> config = new HashMap<>();
        config.put("meetingId", String.valueOf(++lastMeetingId));
        config.put("name", name);
        config.put("sessionStartId", encrypt(key, meetingKey));
        config.put("sessionStartCode", encrypt(key, meetingSecret));
        return config;
    }

    private SessionRequest join(SessionRequest request) throws Refusal {
        if (request.isCanceled() || request.status.equals("COMPLETED")) {
            throw new Refusal(400, "The session request is " + request.status + ".");
        }
        request.status = "LEARNER_JOINED";
        return request;
    }

    private SessionRequest cancel(SessionRequest request) throws Refusal {
        if (request.isCanceled() || request.status.equals("COMPLETED")) {
            throw new Refusal(400, "The session request is " + request.status + ".");
        }
        request.status = "LEARNER_CANCELED";
        return request;
    }

    private SessionRequest feedback(SessionRequest request, Map<String, String> query) throws Refusal {
        if (request.isCanceled()) {
            throw new Refusal(400, "The session request is " + request.status + ".");
        }
        int callQuality = rating(query.get("callQuality"));
        int teacherHelpfulness = rating(query.get("teacherHelpfulness"));
        String understandable = query.get("teacherWasUnderstandable");
        if (!"true".equals(understandable) && !"false".equals(understandable)) {
            throw new Refusal(400, "teacherWasUnderstandable must be true or false.");
        }
        request.callQuality = callQuality;
        request.teacherHelpfulness = teacherHelpfulness;
        request.teacherWasUnderstandable = Boolean.valueOf(understandable);
        request.status = "COMPLETED";
        return request;
    }

    private Object help(SessionRequest request, String type) throws Refusal {
        if (!HELP_TYPES.contains(type)) {
            throw new Refusal(400, "type must be one of " + HELP_TYPES + ".");
        }
        request.helpRequests.add(type);
        return null;
    }

    private String lessonPage(String lessonId, String token) throws Refusal {
        if (token == null || !learners.containsKey(token)) {
            throw new Refusal(401, "A valid authToken is required.");
        }
        String title = lessonId.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html><html><head><title>Lesson " + title + "</title></head>"
                + "<body><h1>Lesson " + title + "</h1></body></html>";
    }

    private static String clientId(String learner) {
        return learner.substring(0, learner.lastIndexOf('/'));
    }

    private static int rating(String value) throws Refusal {
        int rating = number(value);
        if (rating < 1 || rating > 3) {
            throw new Refusal(400, "Ratings go from 1 to 3.");
        }
        return rating;
    }

    private static int number(String value) throws Refusal {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Not a number: " + value);
        }
    }

    private String data(Object data) {
        JsonObject answer = new JsonObject();
        answer.add("data", gson.toJsonTree(data));
        return gson.toJson(answer);
    }

    private static JsonObject readJson(HttpExchange exchange) throws Refusal, IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            if (!json.isJsonObject()) {
                throw new Refusal(400, "A JSON object is required.");
            }
            return json.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new Refusal(400, "Malformed JSON: " + e.getMessage());
        }
    }

    private static String text(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean path(String[] path, String... expected) {
        return Arrays.equals(path, expected);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /**
     * AES-256/CBC/PKCS5 with a zero IV under the SHA-256 of the key string, as hex: the form
     * LiveService.decrypt reads.
     */
    static String encrypt(String keyString, String plainText) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(keyString.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
