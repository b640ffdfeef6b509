// Stand-in for Twitter Kit's Callback (com.twitter.sdk.android.core), which no registry serves: a
// retrofit2 Callback that turns a 2xx response into success(Result) and anything else into
// failure(TwitterException).
package com.twitter.sdk.android.core;

import retrofit2.Call;
import retrofit2.Response;

public abstract class Callback<T> implements retrofit2.Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            success(new Result<>(response.body(), response));
        } else {
            String error = "";
            try {
                if (response.errorBody() != null) {
                    error = response.errorBody().string();
                }
            } catch (java.io.IOException ignored) {
            }
            // Fails with a plain TwitterException whose message is "HTTP <code> <error body>",
            // where Twitter Kit passes a TwitterApiException built from the response.
            failure(new TwitterException("HTTP " + response.code() + " " + error));
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        failure(new TwitterException("Request Failure", t));
    }
}
