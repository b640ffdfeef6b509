/*
 * Builds the authorization page address that yields a code. getToken then trades that code for an
 * access token through AccessTokenService.
 */
package com.dranorel.instagram.android.endpoints.adapter;

import android.text.TextUtils;

import com.dranorel.instagram.android.constants.ApiConstants;
import com.dranorel.instagram.android.endpoints.responses.AuthResponse;
import com.dranorel.instagram.android.endpoints.service.AccessTokenService;

import retrofit2.Call;

public class TokenAdapter extends BaseAdapter {

    private AccessTokenService accessTokenService;

    public TokenAdapter() {
        accessTokenService = createService(AccessTokenService.class);
    }

    public String getCodeRequest(String clientID, String redirectUri, String[] permissions) {
        // Scopes are joined with "+" and lowercased, so {"BASIC", "LIKES"} becomes
        // scope=basic+likes. Values are concatenated as given.
        return ApiConstants.API_AUTH_URL + "client_id=" + clientID +
                "&redirect_uri=" + redirectUri +
                "&response_type=code&scope=" + TextUtils.join("+", permissions).toLowerCase();
    }

    public Call<AuthResponse> getToken(String clientID, String clientSecret, String redirectUri, String code) {
        // The grant type is fixed to authorization_code, which matches the code that the
        // getCodeRequest page returns.
        return accessTokenService.getAccessToken(clientID, clientSecret, redirectUri, "authorization_code", code);
    }

}
