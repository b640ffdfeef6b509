/*
 * Binds BaseResponse's type parameter to a single RelationshipEntity.
 */
package com.dranorel.instagram.android.endpoints.responses;

import com.dranorel.instagram.android.entity.RelationshipEntity;

public class RelationshipResponse extends BaseResponse<RelationshipEntity> {

}
