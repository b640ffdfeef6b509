/*
 * Retrofit interface for media: one item by id or by shortcode, each parsed into a MediaResponse,
 * or a list of media near a coordinate.
 */
package com.dranorel.instagram.android.endpoints.service;

import com.dranorel.instagram.android.endpoints.responses.MediaResponse;
import com.dranorel.instagram.android.endpoints.responses.MediaResponseList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MediaService {
    @GET("v1/media/{media-id}")
    Call<MediaResponse> getMediaByID(@Path("media-id") String media_id);

    /**
     * Same response type as getMediaByID, reached through the shortcode path instead of the id
     * path.
     */
    @GET("v1/media/shortcode/{shortcode}")
    Call<MediaResponse> getMediaShortcode(@Path("shortcode") String shortcode);

    /**
     * Same lat/lng query shape as the location search, but it yields media rather than locations.
     */
    @GET("v1/media/search")
    Call<MediaResponseList> getMediaSearch(@Query("lat") double latitude,
                                           @Query("lng") double longitude);

}
