/*
 * Builds the Retrofit ApiService used for the app's requests, with Gson for JSON, RxJava 2 return
 * types, and an OkHttp client backed by a disk cache in the app's cache directory. Every request
 * passes a body logger and then an interceptor that asks the server for JSON.
 */
package com.belbero.krammer;

import android.content.Context;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

class RetrofitInstance {

    /**
     * Site root with a trailing slash. The system property krammer.apiUrl overrides it.
     */
    static final String BASE_URL = System.getProperty("krammer.apiUrl", "https://www.videoportal.example/");
    /**
     * Root of the Google web services, which ApiController calls with absolute URLs. The system
     * property krammer.mapsUrl overrides it.
     */
    static final String MAPS_URL = System.getProperty("krammer.mapsUrl", "https://maps.googleapis.com/");
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes, the most the response cache may take on disk.
     */
    private static final int CACHE_SIZE = 20 * 1024 * 1024;
    private ApiService apiService;

    private OkHttpClient getClient(Cache cache) throws NullPointerException {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Logs headers and bodies of every request and response.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        Interceptor addJsonInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Appends _format=json to the query and adds JSON Content-Type and Accept headers;
                // e.g. 'api/push/7' is sent as 'api/push/7?_format=json'.
                HttpUrl url = chain.request().url().newBuilder().addQueryParameter("_format", "json").build();
                Request jsonRequest = chain.request().newBuilder()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json").url(url).build();
                return chain.proceed(jsonRequest);
            }
        };

        // Interceptors run in the order added, so the logger records each request before _format
        // and the JSON headers are added.
        return new OkHttpClient.Builder().cache(cache).addInterceptor(loggingInterceptor).addInterceptor(addJsonInterceptor).build();
    }

    ApiService getApiService() {
        return apiService;
    }

    RetrofitInstance(Context context) {
        // The cache lives in the app's cache directory and is capped at CACHE_SIZE.
        Cache cache = new Cache(context.getCacheDir(), CACHE_SIZE); //temporary storage
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).client(getClient(cache))
                .build();
        // Retrofit generates the implementation from the ApiService interface's annotations,
        // resolving relative paths against BASE_URL.
        apiService = retrofit.create(ApiService.class);
    }

}
