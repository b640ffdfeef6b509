/*
 * Retrofit interface for location endpoints: look up one location, list its recent media, or
 * search locations near a coordinate. Each method returns an unexecuted Call that the caller runs
 * or enqueues. Relative paths resolve against the base URL of the Retrofit instance that creates
 * it.
 */
package com.dranorel.instagram.android.endpoints.service;

import com.dranorel.instagram.android.endpoints.responses.LocationResponse;
import com.dranorel.instagram.android.endpoints.responses.LocationSearchResponse;
import com.dranorel.instagram.android.endpoints.responses.MediaResponseList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LocationsService {
    /**
     * The id replaces the {location-id} segment and is URL-encoded by Retrofit.
     */
    @GET("v1/locations/{location-id}")
    Call<LocationResponse> getLocationInfo(@Path("location-id") String location_id);



    @GET("v1/locations/{location-id}/media/recent")
    Call<MediaResponseList> getLocationMediaList(@Path("location-id") String location_id);

    /**
     * As primitive doubles, lat and lng are always sent as query parameters.
     */
    @GET("v1/locations/search")
    Call<LocationSearchResponse> getLocationSearchedList(@Query("lat") double latitude,
                                                        @Query("lng") double longitude);
}
