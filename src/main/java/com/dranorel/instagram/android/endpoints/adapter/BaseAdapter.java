/*
 * Gives each subclass a Retrofit service built on its own OkHttp client. The client's interceptor
 * adds the token, and the callback executor posts to the main looper. The session is looked up
 * when each request is sent, not when the service is built. A service created before login
 * therefore sends the token afterwards and stops sending it after logout.
 */
package com.dranorel.instagram.android.endpoints.adapter;

import android.os.Handler;
import android.os.Looper;

import com.dranorel.instagram.android.InstagramManager;
import com.dranorel.instagram.android.InstagramSession;
import com.dranorel.instagram.android.constants.ApiConstants;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services on ApiConstants.BASE_URL, parsing bodies with Gson. While a
 * session is active every request sent gets its access_token query parameter; callbacks of
 * enqueued calls run on the main thread.
 */
public class BaseAdapter {

    /**
     * Each call builds a new OkHttpClient and Retrofit instance, so services made by separate
     * calls share no connection pool.
     */
    protected <S> S createService(Class<S> serviceClass) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        InstagramSession session = InstagramManager.getSession();
                        // The session is null before InstagramManager.init. In that case, or
                        // without a token, the request goes out unchanged.
                        if (session != null && session.isActive()) {
                            // addQueryParameter appends rather than replaces. A URL that already
                            // carries access_token would end up with both values.
                            HttpUrl url = request.url().newBuilder()
                                    .addQueryParameter("access_token", session.getAccessToken())
                                    .build();
                            request = request.newBuilder().url(url).build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();

        // The handler is created here and captured by the executor below. It moves callbacks from
        // OkHttp's threads onto the main looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiConstants.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    // Only callbacks of enqueued calls pass through this executor. A Call run with
                    // execute() returns its result on the calling thread.
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();

        return retrofit.create(serviceClass);
    }
}
