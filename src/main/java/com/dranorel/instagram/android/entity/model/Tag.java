/*
 * One tag's name and media count. The count is a primitive long, so an absent key reads as 0,
 * while an absent name stays null.
 */
package com.dranorel.instagram.android.entity.model;

import com.google.gson.annotations.SerializedName;

public class Tag {
    @SerializedName("media_count")
    private long mediaCount;

    @SerializedName("name")
    private String name;

    /**
     *
     * @return
     * The mediaCount
     */
    public long getMediaCount() {
        return mediaCount;
    }

    /**
     *
     * @return
     * The name
     */
    public String getName() {
        return name;
    }

}
