/*
 * Binds BaseResponse's type parameter to a single Location model.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.model.Location;

public class LocationResponse extends BaseResponse<Location> {
}
