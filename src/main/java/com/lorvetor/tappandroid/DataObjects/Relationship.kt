/*
 * Read-only typed view of a Parse "Relationship" row linking two users, with the origin location,
 * a users array, the most recent Match, and the first and latest contact dates.
 */
package com.lorvetor.tappandroid.DataObjects

import com.google.android.gms.maps.model.LatLng
import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser
import org.json.JSONArray
import java.util.Date

@ParseClassName("Relationship")
class Relationship : ParseObject() {

    val user1: User?
        get() = getParseObject("user1") as? User

    val user2: User?
        get() = getParseObject("user2") as? User

    val originLocation: ParseGeoPoint?
        get() = getParseGeoPoint("originLocation")

    val originLatLng: LatLng?
        get() {
            // Rebuilt from originLocation on every read, and null when that field is absent.
            return originLocation?.let { LatLng(it.latitude, it.longitude) }
        }

    val users: JSONArray?
        get() = getJSONArray("users")

    val recentMatch: Match?
        get() = getParseObject("recentMatch") as? Match

    val initialContact: Date?
        get() = getDate("initialContact")

    val mostRecentContact: Date?
        get() = getDate("mostRecentContact")

    /**
     * Uses the same rule as Match: it returns user2 when the signed-in user is user1, otherwise
     * user1, and null without a current User.
     */
    fun otherUser(): User? {
        val user = ParseUser.getCurrentUser() as? User ?: return null
        return if (this.user1?.objectId == user.objectId) this.user2 else this.user1
    }
}
