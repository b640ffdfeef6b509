/*
 * Binds BaseResponse's type parameter to a single Tag model.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.model.Tag;

public class TagResponse extends BaseResponse<Tag> {
}
