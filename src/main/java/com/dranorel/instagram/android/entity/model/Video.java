/*
 * Extends Media with low_resolution and standard_resolution entries, each parsed into its own
 * type. Gson fills these together with whatever Media fields the same JSON object holds.
 */
package com.dranorel.instagram.android.entity.model;

import com.google.gson.annotations.SerializedName;

public class Video extends Media {
    @SerializedName("low_resolution")
    private LowResolution lowResolution;

    @SerializedName("standard_resolution")
    private StandardResolution standardResolution;

    /**
     *
     * @return
     * The lowResolution
     */
    public LowResolution getLowResolution() {
        return lowResolution;
    }


    public StandardResolution getStandardResolution() {
        return standardResolution;
    }

}
