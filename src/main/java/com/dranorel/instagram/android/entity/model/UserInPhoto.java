/*
 * Pairs a User with a Position, read from the "user" and "position" keys, and each is null when
 * its key is missing.
 */
package com.dranorel.instagram.android.entity.model;

import com.google.gson.annotations.SerializedName;

public class UserInPhoto {
    @SerializedName("user")
    private User user;

    @SerializedName("position")
    private Position position;

    /**
     *
     * @return
     * The user
     */
    public User getUser() {
        return user;
    }


    public Position getPosition() {
        return position;
    }

}
