/*
 * Describes a media item's comment endpoints for Retrofit, which generates the implementation, for
 * example through BaseAdapter.createService. Each path placeholder is filled, URL-encoded, from
 * the matching @Path argument. Posting and deleting answer with the untyped envelope.
 */
package com.dranorel.instagram.android.endpoints.service;

import com.dranorel.instagram.android.endpoints.responses.BaseResponse;
import com.dranorel.instagram.android.endpoints.responses.CommentsResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CommentsService {
    @GET("v1/media/{media-id}/comments")
    Call<CommentsResponse> getComments(@Path("media-id") String media_id);

    /**
     * Sends the text as a form field.
     */
    @FormUrlEncoded
    @POST("v1/media/{media-id}/comments")
    Call<BaseResponse> postComment(@Path("media-id") String media_id,
                                   @Field("text") String text);

    /**
     * Both ids go into the path, and the request sends no body.
     */
    @DELETE("v1/media/{media-id}/comments/{comment-id}")
    Call<BaseResponse> removeComment(@Path("media-id") String media_id,
                                     @Path("comment-id") String comment_id);
}
