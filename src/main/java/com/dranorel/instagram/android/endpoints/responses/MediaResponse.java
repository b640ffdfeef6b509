/*
 * Binds BaseResponse's type parameter to a single MediaEntity.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.MediaEntity;

public class MediaResponse extends BaseResponse<MediaEntity> {
}
