/*
 * Gson-mapped record of one liking user, with each public field filled from the JSON key named in
 * its annotation.
 */
package com.dranorel.instagram.android.entity;

import com.google.gson.annotations.SerializedName;

public class LikesEntity {
    @SerializedName("id")
    public String id;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("type")
    public String type;

    @SerializedName("username")
    public String username;
}
