/*
 * Retrofit interface for tags: details of one tag, recent media carrying it, and a name search.
 * The first two put the tag name in the path, and the search sends free text as a query.
 */
package com.dranorel.instagram.android.endpoints.service;

import com.dranorel.instagram.android.endpoints.responses.MediaResponseList;
import com.dranorel.instagram.android.endpoints.responses.TagResponse;
import com.dranorel.instagram.android.endpoints.responses.TagSearchResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TagsService {
    @GET("v1/tags/{tag-name}")
    Call<TagResponse> getTagInfo(@Path("tag-name") String tag_name);

    @GET("v1/tags/{tag-name}/media/recent")
    Call<MediaResponseList> getTaggedMediaList(@Path("tag-name") String tag_name);

    /**
     * The text is sent as the q query parameter, and Retrofit omits the parameter when the value
     * is null.
     */
    @GET("v1/tags/search")
    Call<TagSearchResponse> getTagsByName(@Query("q") String query);
}
