/*
 * Binds BaseResponse's type parameter to a single UserEntity.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.UserEntity;

public class UserResponse extends BaseResponse<UserEntity> {
}
