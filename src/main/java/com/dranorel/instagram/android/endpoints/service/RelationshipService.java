/*
 * Describes the one relationship endpoint. BaseAdapter.createService implements it for
 * RelationshipAdapter.
 */
package com.dranorel.instagram.android.endpoints.service;

import com.dranorel.instagram.android.endpoints.responses.RelationshipResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface RelationshipService {
    @GET("v1/users/{user-id}/relationship")
    Call<RelationshipResponse> getUserRelationship(@Path("user-id") String user_id);
}
