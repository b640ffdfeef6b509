/*
 * Binds BaseResponse's type parameter to a list of Location models.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.model.Location;

import java.util.List;

public class LocationSearchResponse extends BaseResponse<List<Location>> {
}
