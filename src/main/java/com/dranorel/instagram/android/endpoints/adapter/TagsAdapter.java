/*
 * Wraps a Retrofit TagsService, built through BaseAdapter.createService, with one method per tag
 * endpoint. Each method returns the Call without running it, so the caller chooses between execute
 * and enqueue.
 */
package com.dranorel.instagram.android.endpoints.adapter;

import com.dranorel.instagram.android.endpoints.responses.MediaResponseList;
import com.dranorel.instagram.android.endpoints.responses.TagResponse;
import com.dranorel.instagram.android.endpoints.responses.TagSearchResponse;
import com.dranorel.instagram.android.endpoints.service.TagsService;

import retrofit2.Call;

public class TagsAdapter extends BaseAdapter {

    private TagsService tagsService;

    public TagsAdapter() {
        // The service is created once per adapter and shared by all three methods.
        tagsService = createService(TagsService.class);
    }

    /**
     * Get information about a tag object.
     */
    public Call<TagResponse> getTagInfo(String tag) {
        // The tag goes to the service unchanged.
        return tagsService.getTagInfo(tag);
    }

    /**
     * Get a list of recently tagged media.
     */
    public Call<MediaResponseList> getTaggedMediaList(String tag) {
        return tagsService.getTaggedMediaList(tag);
    }

    /**
     * Search for tags by name.
     */
    public Call<TagSearchResponse> getTagsByName(String query) {
        // The query string goes to the service unchanged.
        return tagsService.getTagsByName(query);
    }

}
