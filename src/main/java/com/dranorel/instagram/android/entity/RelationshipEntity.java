/*
 * Relationship statuses read as raw strings, which the getters return unchanged, or null when the
 * key is absent.
 */
package com.dranorel.instagram.android.entity;

import com.google.gson.annotations.SerializedName;

public class RelationshipEntity {

    @SerializedName("outgoing_status")
    public String outgoingStatus;

    @SerializedName("incoming_status")
    public String incomingStatus;

    public String getOutgoingStatus() {
        return outgoingStatus;
    }

    public String getIncomingStatus() {
        return incomingStatus;
    }
}
