/*
 * Coordinates read from x and y as boxed Floats, which stay null when a key is absent.
 */
package com.dranorel.instagram.android.entity.model;

import com.google.gson.annotations.SerializedName;

public class Position {
    @SerializedName("x")
    private Float x;

    @SerializedName("y")
    private Float y;

    /**
     *
     * @return
     * The x
     */
    public Float getX() {
        return x;
    }


    public Float getY() {
        return y;
    }

}
