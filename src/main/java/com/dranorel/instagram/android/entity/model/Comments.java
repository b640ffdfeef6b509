/*
 * Comment count from the "count" key, which reads as 0 when the key is missing because the field
 * is a primitive.
 */
package com.dranorel.instagram.android.entity.model;

import com.google.gson.annotations.SerializedName;

public class Comments {
    @SerializedName("count")
    private long count;

    /**
     *
     * @return
     * The count
     */
    public long getCount() {
        return count;
    }
}
