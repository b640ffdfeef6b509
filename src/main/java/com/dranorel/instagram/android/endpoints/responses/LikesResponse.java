/*
 * Binds BaseResponse's type parameter to a list of LikesEntity items.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.LikesEntity;

import java.util.List;

public class LikesResponse extends BaseResponse<List<LikesEntity>> {
}
