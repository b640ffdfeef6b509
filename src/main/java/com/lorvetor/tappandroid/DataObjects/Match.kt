/*
 * Read-only typed view of a Parse "Match" row that pairs two users, their two tapps, and a profile
 * and professional flag for each user. The three helper methods choose the counterpart's side by
 * comparing user1's objectId with the signed-in user's objectId.
 */
package com.lorvetor.tappandroid.DataObjects

import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser
import org.json.JSONArray
import org.json.JSONObject

@ParseClassName("Match")
class Match : ParseObject() {

    val user1: User?
        get() = getParseObject("user1") as? User

    val user2: User?
        get() = getParseObject("user2") as? User

    val tapp1: Tapp?
        get() = getParseObject("tapp1") as? Tapp

    val tapp2: Tapp?
        get() = getParseObject("tapp2") as? Tapp

    val location: ParseGeoPoint?
        get() = getParseGeoPoint("location")

    val user1Profile: JSONObject?
        get() = getJSONObject("user1Profile")

    val user2Profile: JSONObject?
        get() = getJSONObject("user2Profile")

    val sessionGuids: JSONArray?
        get() = getJSONArray("sessionGuids")

    /**
     * getBoolean gives false, not null, when the field is absent, so these nullable flags only
     * come back as null through otherUserProfessional when there is no current User.
     */
    val user1Professional: Boolean?
        get() = getBoolean("user1Professional")

    val user2Professional: Boolean?
        get() = getBoolean("user2Professional")

    fun otherUser(): User? {
        val user = ParseUser.getCurrentUser() as? User ?: return null
        // Any current user who is not user1 gets user1, so a user in neither slot also receives
        // user1. When there is no current User the method returns null.
        return if (this.user1?.objectId == user.objectId) this.user2 else this.user1
    }

    fun profileDataForOtherUser(): JSONObject? {
        val user = ParseUser.getCurrentUser() as? User ?: return null
        return if (this.user1?.objectId == user.objectId) this.user2Profile else this.user1Profile
    }

    fun otherUserProfessional(): Boolean? {
        val user = ParseUser.getCurrentUser() as? User ?: return null
        return if (this.user1?.objectId == user.objectId) this.user2Professional else this.user1Professional
    }
}
