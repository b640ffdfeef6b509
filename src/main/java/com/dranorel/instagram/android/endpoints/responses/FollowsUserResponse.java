/*
 * Binds BaseResponse's type parameter to a list of User models.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.model.User;

import java.util.List;

public class FollowsUserResponse extends BaseResponse<List<User>> {
}
