/*
 * Describes a media item's likes for Retrofit. The same path is used to read likes with GET, add
 * one with POST and remove one with DELETE, with the media id filling the placeholder. Adding and
 * removing answer with the untyped envelope.
 */
package com.dranorel.instagram.android.endpoints.service;

import com.dranorel.instagram.android.endpoints.responses.BaseResponse;
import com.dranorel.instagram.android.endpoints.responses.LikesResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface LikesService {
    @GET("v1/media/{media-id}/likes")
    Call<LikesResponse> getLikes(@Path("media-id") String media_id);

    /**
     * Sent with an empty body.
     */
    @POST("v1/media/{media-id}/likes")
    Call<BaseResponse> postLike(@Path("media-id") String media_id);

    @DELETE("v1/media/{media-id}/likes")
    Call<BaseResponse> removeLike(@Path("media-id") String media_id);
}
