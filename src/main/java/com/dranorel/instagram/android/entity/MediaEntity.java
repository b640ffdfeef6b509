/*
 * Adds the "videos" key to whatever Media maps, so Gson fills both from a single JSON object.
 */
package com.dranorel.instagram.android.entity;

import com.google.gson.annotations.SerializedName;
import com.dranorel.instagram.android.entity.model.Media;
import com.dranorel.instagram.android.entity.model.Video;

public class MediaEntity extends Media {
    @SerializedName("videos")
    public Video videos;
}
