/*
 * Binds BaseResponse's type parameter to a list of MediaEntity items.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.MediaEntity;

import java.util.List;

public class MediaResponseList extends BaseResponse<List<MediaEntity>> {
}
