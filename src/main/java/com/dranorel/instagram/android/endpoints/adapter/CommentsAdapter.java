package com.dranorel.instagram.android.endpoints.adapter;

import com.dranorel.instagram.android.endpoints.responses.BaseResponse;
import com.dranorel.instagram.android.endpoints.responses.CommentsResponse;
import com.dranorel.instagram.android.endpoints.service.CommentsService;

import retrofit2.Call;

/**
 * Each method returns an unexecuted Retrofit Call; nothing is sent until execute() or enqueue(),
 * and a Call runs only once.
 */
public class CommentsAdapter extends BaseAdapter {

    private CommentsService commentsService;

    /**
     * The service proxy is built once per adapter and shared by all calls.
     */
    public CommentsAdapter() {
        commentsService = createService(CommentsService.class);
    }

    /**
     * Get a list of recent comments on a media object.
     */
    public Call<CommentsResponse> getComments(String mediaId) {
        return commentsService.getComments(mediaId);
    }

    /**
     * Create a comment on a media object.
     */
    public Call<BaseResponse> postComment(String mediaId, String text) {
        return commentsService.postComment(mediaId, text);
    }

    /**
     * Remove a comment on a media object.
     */
    public Call<BaseResponse> removeComment(String mediaId, String commentId) {
        return commentsService.removeComment(mediaId, commentId);
    }
}
