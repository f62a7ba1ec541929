/*
 * Declares Retrofit calls whose whole URL is supplied per call: a plain GET returning the body,
 * and a streaming GET that also sends caller-given headers.
 */
package com.allatra.commons;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface DynamicApi {

    @GET
    Observable<ResponseBody> get(@Url String itemUrl);

    @Streaming
    @GET
    Observable<Response<ResponseBody>> getFile(@Url String downloadUrl, @HeaderMap Map<String, String> rangeOptions);
}
