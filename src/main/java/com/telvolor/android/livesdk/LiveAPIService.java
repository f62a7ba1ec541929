/*
 * Declares the live-session REST endpoints as a Retrofit interface, with each path relative to the
 * client's base URL. Every method returns an unexecuted Call, and the caller must execute or
 * enqueue it. Responses come wrapped in LiveAPIResponse around the typed body. Session-request
 * endpoints share the "v1/sessionRequests/{id}" path and pick the action by HTTP verb, a fixed
 * query parameter or a sub-path.
 */
package com.telvolor.android.livesdk;

import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface LiveAPIService {
    @POST("v1/auth/partnerUser")
    Call<LiveAPIResponse<LiveAPIAuthResponseBody>> authorize(@Body LiveAPIAuthPartnerRequestBody postBody);

    /**
     * Retrofit leaves a null query parameter out, so a null sessionLength sends no sessionLength.
     */
    @GET("v1/availabilities")
    Call<LiveAPIResponse<ArrayList<Date>>> getAvailabilities(@Query("sessionLength") Integer sessionLength);

    @POST("v1/sessionRequests")
    Call<LiveAPIResponse<SessionRequest>> createSessionRequest(@Body LiveAPISessionRequestRequestBody postBody);

    @GET("v1/sessionRequests/{id}/sessionConfig")
    Call<LiveAPIResponse<LiveAPISessionConfigResponseBody>> getSessionConfig(@Path("id") String id);

    /**
     * The fixed q=findBySession stays in the URL, and Retrofit appends the session id as &id=.
     */
    @GET("v1/lessons?q=findBySession")
    Call<LiveAPIResponse<Lesson>> getSessionLesson(@Query("id") String id);

    @GET("v1/sessionRequests/{id}")
    Call<LiveAPIResponse<SessionRequest>> getSessionRequest(@Path("id") String id);

    @POST("v1/sessionRequests/{id}/learnerJoined")
    Call<LiveAPIResponse<SessionRequest>> learnerJoinedSession(@Path("id") String id);

    /**
     * The fixed a=cancel query picks the cancel action on the same resource that getSessionRequest
     * reads; no body is sent.
     */
    @PATCH("v1/sessionRequests/{id}?a=cancel")
    Call<LiveAPIResponse<SessionRequest>> cancelSessionRequest(@Path("id") String id);

    @GET("v1/sessionRequests/testSessionConfig")
    Call<LiveAPIResponse<LiveAPITestSessionConfigResponseBody>> getTestSessionConfig(@Query("name") String name);

    /**
     * All three feedback values travel as query parameters, for example
     * callQuality=4&teacherWasUnderstandable=true&teacherHelpfulness=5, with no request body.
     */
    @PATCH("v1/sessionRequests/{id}?a=feedback")
    Call<LiveAPIResponse<SessionRequest>> sendSessionFeedback(@Path("id") String id,
                                                               @Query("callQuality") int callQuality,
                                                               @Query("teacherWasUnderstandable") boolean teacherWasUnderstandable,
                                                               @Query("teacherHelpfulness") int teacherHelpfulness);

    /**
     * Void means any response body is not parsed into data.
     */
    @POST("v1/getHelp/{sessionRequestId}")
    Call<LiveAPIResponse<Void>> sendHelpRequest(@Path("sessionRequestId") String id, @Query("type") String type);
}
