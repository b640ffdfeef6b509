/*
 * Gson model of the token reply: it maps the access_token and user JSON fields onto fields read
 * through getters.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.google.gson.annotations.SerializedName;
import com.dranorel.instagram.android.entity.CommentsEntity;
import com.dranorel.instagram.android.entity.UserEntity;

import java.util.List;

public class AuthResponse extends BaseResponse<List<CommentsEntity>> {

    /**
     * Gson leaves this null when the reply has no access_token field.
     */
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("user")
    private UserEntity user;

    public String getAccessToken() {
        return accessToken;
    }

    public UserEntity getUser() {
        return user;
    }
}
