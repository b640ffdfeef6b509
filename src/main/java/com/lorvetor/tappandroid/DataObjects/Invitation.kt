/*
 * Typed wrapper for a Parse "Invitation" row holding the inviting user, an invites array, an
 * image, a location and profile data. Each writable property stores its value through putOrRemove
 * under its own name.
 */
package com.lorvetor.tappandroid.DataObjects

import com.google.android.gms.maps.model.LatLng
import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.lorvetor.tappandroid.Helpers.putOrRemove
import org.json.JSONArray
import org.json.JSONObject

@ParseClassName("Invitation")
class Invitation : ParseObject() {

    var user: User?
        get() = getParseObject("user") as? User
        set(value) = this.putOrRemove("user", value)

    var invites: JSONArray?
        get() = getJSONArray("invites")
        set(value) = this.putOrRemove("invites", value)

    var image: ParseFile?
        get() = getParseFile("image")
        set(value) = this.putOrRemove("image", value)

    var location: ParseGeoPoint?
        get() = getParseGeoPoint("location")
        set(value) = this.putOrRemove("location", value)

    var profileData: JSONObject?
        get() = getJSONObject("profileData")
        set(value) = this.putOrRemove("profileData", value)

    val latLng: LatLng?
        get() {
            // The stored ParseGeoPoint is converted into a Google Maps LatLng on every read, which
            // gives null when no location is stored.
            return location?.let { LatLng(it.latitude, it.longitude) }
        }
}
