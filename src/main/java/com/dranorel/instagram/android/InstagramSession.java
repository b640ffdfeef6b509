/*
 * Owns the access token and the app credentials needed to obtain one. The constructor restores a
 * stored token, so isActive is already true at startup after an earlier login. login runs two
 * steps: the dialog yields a code, then TokenAdapter trades the code, together with the client
 * secret, for a token. setAccessToken keeps the field and the preferences in step, and BaseAdapter
 * reads getAccessToken through InstagramManager for every request.
 */
package com.dranorel.instagram.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dranorel.instagram.android.callback.InstagramCallback;
import com.dranorel.instagram.android.constants.SharedPreferencesConstants;
import com.dranorel.instagram.android.endpoints.adapter.TokenAdapter;
import com.dranorel.instagram.android.endpoints.responses.AuthResponse;
import com.dranorel.instagram.android.exceptions.InstagramAPIException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in state: the access token, kept in the INSTAGRAM_PREFERENCES file under TOKEN_KEY
 * so it outlives the process.
 */
public class InstagramSession {

    /**
     * Opened in private mode. Every session built in this process uses the same file.
     */
    private final SharedPreferences preferences;

    private final String clientId;

    private final String clientSecret;

    private final String redirectUri;

    private String accessToken;

    /**
     * Package-private, so sessions come from InstagramManager.init.
     */
    InstagramSession(Context context, String clientId, String clientSecret, String redirectUri) {
        this.preferences = context.getSharedPreferences(SharedPreferencesConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        // The value is null when nothing was stored, which makes isActive false.
        this.accessToken = preferences.getString(SharedPreferencesConstants.TOKEN_KEY, null);
    }

    /**
     * Shows Instagram's authorization page in a dialog over the activity. When the page redirects
     * to the redirect URI, its code is exchanged for a token, which is kept, and the callback gets
     * the AuthResponse; a refusal, a cancelled dialog or a failed exchange reach onFailure.
     */
    public void login(Activity activity, String[] permissions, final InstagramCallback callback) {
        // One adapter serves both the URL building and the later exchange. It is final so the
        // anonymous listener can use it.
        final TokenAdapter tokenAdapter = new TokenAdapter();
        // The authorization URL is built from the client id, the redirect URI and the requested
        // permissions.
        String url = tokenAdapter.getCodeRequest(clientId, redirectUri, permissions);

        new InstagramLoginDialog(activity, url, redirectUri, new InstagramLoginDialog.Listener() {
            @Override
            public void onCode(String code) {
                // The code is sent with the client id, the client secret and the redirect URI to
                // obtain the token.
                tokenAdapter.getToken(clientId, clientSecret, redirectUri, code).enqueue(new Callback<AuthResponse>() {
                    @Override
                    public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                        AuthResponse body = response.body();
                        // All three checks matter. A 2xx answer with no body, or with a body
                        // lacking a token, still goes to onFailure.
                        if (response.isSuccessful() && body != null && body.getAccessToken() != null) {
                            // The token is stored before onSuccess, so the callback can make
                            // authorized requests at once.
                            setAccessToken(body.getAccessToken());
                            callback.onSuccess(body);
                        } else {
                            // The message joins the status code and reason, for example "400 Bad
                            // Request".
                            callback.onFailure(new InstagramAPIException(response.code() + " " + response.message()));
                        }
                    }

                    @Override
                    public void onFailure(Call<AuthResponse> call, Throwable t) {
                        // Network and parsing failures are passed on unchanged.
                        callback.onFailure(t);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                callback.onFailure(error);
            }
        }).show();
    }

    public void logout() {
        // Clears the token in memory and in storage. Nothing is sent to the server.
        setAccessToken(null);
    }

    /**
     * Keeps the token, or with null forgets it.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // apply changes the stored values in memory at once and writes to disk in the background.
        // The field is already updated, so getAccessToken reflects the change immediately.
        if (accessToken == null) preferences.edit().remove(SharedPreferencesConstants.TOKEN_KEY).apply();
        else preferences.edit().putString(SharedPreferencesConstants.TOKEN_KEY, accessToken).apply();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isActive() {
        // Only the token's presence is checked. A token the server no longer accepts still counts
        // as active.
        return accessToken != null;
    }
}
