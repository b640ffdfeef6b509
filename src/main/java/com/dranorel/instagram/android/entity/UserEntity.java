/*
 * A plain Gson target whose public fields are set by reflection from the id and username keys.
 */
package com.dranorel.instagram.android.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The user an answer is about; missing keys leave null.
 */
public class UserEntity {
    @SerializedName("id")
    public String id;

    @SerializedName("username")
    public String username;
}
