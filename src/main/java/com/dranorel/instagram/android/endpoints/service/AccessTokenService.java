/*
 * Declares a Retrofit call that exchanges an authorization code for an access token and parses the
 * reply as an AuthResponse.
 */
package com.dranorel.instagram.android.endpoints.service;

import com.dranorel.instagram.android.constants.ApiConstants;
import com.dranorel.instagram.android.endpoints.responses.AuthResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AccessTokenService {
    @FormUrlEncoded
    @POST(ApiConstants.URL_GET_TOKEN)
    Call<AuthResponse> getAccessToken(@Field("client_id") String client_id,
                                      @Field("client_secret") String client_secret,
                                      @Field("redirect_uri") String redirect_uri,
                                      @Field("grant_type") String grant_type,
                                      @Field("code") String code);

}
