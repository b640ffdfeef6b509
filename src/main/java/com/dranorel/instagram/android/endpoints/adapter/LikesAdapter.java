package com.dranorel.instagram.android.endpoints.adapter;

import com.dranorel.instagram.android.endpoints.responses.BaseResponse;
import com.dranorel.instagram.android.endpoints.responses.LikesResponse;
import com.dranorel.instagram.android.endpoints.service.LikesService;

import retrofit2.Call;

/**
 * Wraps LikesService; returned Calls are not sent until the caller runs them, and each runs only
 * once.
 */
public class LikesAdapter extends BaseAdapter {

    private LikesService likesService;

    /**
     * One service proxy per adapter, built from BaseAdapter's createService.
     */
    public LikesAdapter() {
        likesService = createService(LikesService.class);
    }

    /**
     * Get a list of users who have liked this media.
     */
    public Call<LikesResponse> getLikes(String mediaId) {
        return likesService.getLikes(mediaId);
    }

    /**
     * Set a like on this media by the currently authenticated user.
     */
    public Call<BaseResponse> postLike(String mediaId) {
        return likesService.postLike(mediaId);
    }

    /**
     * Remove a like on this media by the currently authenticated user.
     */
    public Call<BaseResponse> removeLike(String mediaId) {
        return likesService.removeLike(mediaId);
    }

}
