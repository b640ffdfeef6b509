/*
 * Binds BaseResponse's type parameter to a list of Tag models.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.model.Tag;

import java.util.List;

public class TagSearchResponse extends BaseResponse<List<Tag>> {
}
