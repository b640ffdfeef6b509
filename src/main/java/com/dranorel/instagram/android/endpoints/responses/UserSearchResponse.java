/*
 * Binds BaseResponse's type parameter to a list of SearchUser models.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.model.SearchUser;

import java.util.List;

public class UserSearchResponse extends BaseResponse<List<SearchUser>> {
}
