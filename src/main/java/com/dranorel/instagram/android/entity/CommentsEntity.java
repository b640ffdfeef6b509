/*
 * Gson-mapped comment holding the id, the creation time as the raw JSON string, the text, and the
 * author as a From object.
 */
package com.dranorel.instagram.android.entity;

import com.google.gson.annotations.SerializedName;
import com.dranorel.instagram.android.entity.model.From;

public class CommentsEntity {
    @SerializedName("id")
    public String id;

    @SerializedName("created_time")
    public String createdTime;

    @SerializedName("text")
    public String text;

    @SerializedName("from")
    public From from;
}
