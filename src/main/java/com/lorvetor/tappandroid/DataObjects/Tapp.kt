/*
 * Typed wrapper for a Parse "Tapp" row recording one tap: the user, the location, profile,
 * accelerometer and beacon data, the session id, the tap time and a professional flag. The matched
 * flag and matchedWith are read-only here. Every writable property stores its value through
 * putOrRemove under its own name.
 */
package com.lorvetor.tappandroid.DataObjects

import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.lorvetor.tappandroid.Helpers.putOrRemove
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

@ParseClassName("Tapp")
class Tapp : ParseObject() {

    var user: User?
        get() = getParseObject("user") as? User
        set(value) = this.putOrRemove("user", value)

    /**
     * Reads the field keyed "tapp", not "matchedWith", and is null when that field is absent or
     * holds something other than a Tapp.
     */
    val matchedWith: Tapp?
        get() = getParseObject("tapp") as? Tapp

    var location: ParseGeoPoint?
        get() = getParseGeoPoint("location")
        set(value) = this.putOrRemove("location", value)

    var profileData: JSONObject?
        get() = getJSONObject("profileData")
        set(value) = this.putOrRemove("profileData", value)

    var accelerometerData: JSONObject?
        get() = getJSONObject("accelerometerData")
        set(value) = this.putOrRemove("accelerometerData", value)

    var beaconData: JSONArray?
        get() = getJSONArray("beaconData")
        set(value) = this.putOrRemove("beaconData", value)

    /**
     * An absent field reads as false here, because getBoolean does not return null.
     */
    val matched: Boolean?
        get() = getBoolean("matched")

    var sessionGuid: String?
        get() = getString("sessionGuid")
        set(value) = this.putOrRemove("sessionGuid", value)

    var tapTime: Date?
        get() = getDate("tapTime")
        set(value) = this.putOrRemove("tapTime", value)

    var professional: Boolean?
        get() = getBoolean("professional")
        set(value) = this.putOrRemove("professional", value)

    /**
     * getInt returns 0 when the field is absent, so beaconMajor and beaconMinor read 0 rather than
     * null for a tapp without beacon values.
     */
    var beaconMajor: Int?
        get() = getInt("beaconMajor")
        set(value) = this.putOrRemove("beaconMajor", value)

    var beaconMinor: Int?
        get() = getInt("beaconMinor")
        set(value) = this.putOrRemove("beaconMinor", value)
}
