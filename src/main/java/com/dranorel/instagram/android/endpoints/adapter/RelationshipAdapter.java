/*
 * Builds its RelationshipService once at construction through BaseAdapter and then forwards calls
 * to it. The token and main-thread callbacks come from that shared setup, and InstagramManager
 * hands out a single instance.
 */
package com.dranorel.instagram.android.endpoints.adapter;

import com.dranorel.instagram.android.endpoints.responses.RelationshipResponse;
import com.dranorel.instagram.android.endpoints.service.RelationshipService;

import retrofit2.Call;

/**
 * Wraps RelationshipService; the returned Call is sent only when executed.
 */
public class RelationshipAdapter extends BaseAdapter {

    private RelationshipService relationshipService;

    public RelationshipAdapter() {
        relationshipService = createService(RelationshipService.class);
    }

    /**
     * Get information about the relationship of the currently authenticated user to another user.
     */
    public Call<RelationshipResponse> getUserRelationship(String userId) {
        // Each invocation returns a new Call, and a Call can be executed or enqueued only once.
        return relationshipService.getUserRelationship(userId);
    }
}
