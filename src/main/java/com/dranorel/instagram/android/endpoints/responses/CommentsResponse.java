/*
 * Binds BaseResponse's type parameter to a list of CommentsEntity items.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.CommentsEntity;

import java.util.List;

public class CommentsResponse extends BaseResponse<List<CommentsEntity>> {
}
