/*
 * Builds a Retrofit implementation of DynamicApi that converts bodies with Gson and returns RxJava
 * calls subscribed on the io scheduler. It uses one of two OkHttp clients, both with a 90 second
 * connect timeout and a 60 second read timeout. The debug client also logs headers to Timber under
 * the tag "Retrofit".
 */
package com.allatra.commons.retrofit;

import com.allatra.commons.DynamicApi;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.schedulers.Schedulers;

import timber.log.Timber;

public class RetrofitUtils {
    public static DynamicApi createDynamicApi(boolean isDebug) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(isDebug ? getDebugClient() : getClient())
                .build();
        return retrofit.create(DynamicApi.class);
    }

    public static OkHttpClient getDebugClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> Timber.tag("Retrofit").d(message));
        // HEADERS level logs request and response lines with their headers, but no bodies.
        interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // The cache is set to null explicitly, so responses are not stored on disk.
        return new OkHttpClient.Builder()
                .connectTimeout(90000L, TimeUnit.MILLISECONDS)
                .readTimeout(60000L, TimeUnit.MILLISECONDS)
                .addInterceptor(interceptor)
                .cache(null)
                .build();
    }

    public static OkHttpClient getClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(90000L, TimeUnit.MILLISECONDS)
                .readTimeout(60000L, TimeUnit.MILLISECONDS)
                .build();
    }
}
