/*
 * Wraps one row of the Parse "AccountData" class as a typed Kotlin object. Every property reads
 * the server field whose key matches its name, and every setter hands the new value, null
 * included, to the putOrRemove helper. Values live only in the ParseObject's own field map, and
 * nothing here saves or fetches, so reads reflect whatever was last set locally or fetched. The
 * fields cover social-network identities, contact details, name parts, a profile image and four
 * JSON arrays of keys. fullNameString is the only derived value, and it is rebuilt from the five
 * name-part fields on each call.
 */
package com.lorvetor.tappandroid.DataObjects

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import com.lorvetor.tappandroid.Helpers.putOrRemove
import org.json.JSONArray
import java.util.Date

/**
 * The annotation ties this subclass to the server class named "AccountData", so rows of that class
 * can be handled as AccountData instances.
 */
@ParseClassName("AccountData")
class AccountData : ParseObject() {

    /**
     * The safe cast yields null both when no user is stored and when the stored object is not a
     * User instance, so callers cannot tell those two cases apart.
     */
    var user: User?
        get() = getParseObject("user") as? User
        set(value) = this.putOrRemove("user", value)

    var facebookID: String?
        get() = getString("facebookID")
        set(value) = this.putOrRemove("facebookID", value)

    var facebookEmail: String?
        get() = getString("facebookEmail")
        set(value) = this.putOrRemove("facebookEmail", value)

    var facebookFullName: String?
        get() = getString("facebookFullName")
        set(value) = this.putOrRemove("facebookFullName", value)

    var facebookToken: String?
        get() = getString("facebookToken")
        set(value) = this.putOrRemove("facebookToken", value)

    /**
     * Read with getDate, so the property is null when the field is absent or holds something other
     * than a date.
     */
    var facebookTokenExpiration: Date?
        get() = getDate("facebookTokenExpiration")
        set(value) = this.putOrRemove("facebookTokenExpiration", value)

    var twitterID: String?
        get() = getString("twitterID")
        set(value) = this.putOrRemove("twitterID", value)

    var twitterScreenName: String?
        get() = getString("twitterScreenName")
        set(value) = this.putOrRemove("twitterScreenName", value)

    var twitterAuthToken: String?
        get() = getString("twitterAuthToken")
        set(value) = this.putOrRemove("twitterAuthToken", value)

    var twitterAuthTokenSecret: String?
        get() = getString("twitterAuthTokenSecret")
        set(value) = this.putOrRemove("twitterAuthTokenSecret", value)

    var linkedInID: String?
        get() = getString("linkedInID")
        set(value) = this.putOrRemove("linkedInID", value)

    var linkedInFullName: String?
        get() = getString("linkedInFullName")
        set(value) = this.putOrRemove("linkedInFullName", value)

    var linkedInToken: String?
        get() = getString("linkedInToken")
        set(value) = this.putOrRemove("linkedInToken", value)

    var linkedInPublicProfileURL: String?
        get() = getString("linkedInPublicProfileURL")
        set(value) = this.putOrRemove("linkedInPublicProfileURL", value)

    var snapchatUsername: String?
        get() = getString("snapchatUsername")
        set(value) = this.putOrRemove("snapchatUsername", value)

    var instagramUsername: String?
        get() = getString("instagramUsername")
        set(value) = this.putOrRemove("instagramUsername", value)

    var instagramID: String?
        get() = getString("instagramID")
        set(value) = this.putOrRemove("instagramID", value)

    var instagramToken: String?
        get() = getString("instagramToken")
        set(value) = this.putOrRemove("instagramToken", value)

    var personalEmailAddress: String?
        get() = getString("personalEmailAddress")
        set(value) = this.putOrRemove("personalEmailAddress", value)

    var personalPhoneNumber: String?
        get() = getString("personalPhoneNumber")
        set(value) = this.putOrRemove("personalPhoneNumber", value)

    var professionalEmailAddress: String?
        get() = getString("professionalEmailAddress")
        set(value) = this.putOrRemove("professionalEmailAddress", value)

    var professionalPhoneNumber: String?
        get() = getString("professionalPhoneNumber")
        set(value) = this.putOrRemove("professionalPhoneNumber", value)

    var namePrefix: String?
        get() = getString("namePrefix")
        set(value) = this.putOrRemove("namePrefix", value)

    var givenName: String?
        get() = getString("givenName")
        set(value) = this.putOrRemove("givenName", value)

    var middleName: String?
        get() = getString("middleName")
        set(value) = this.putOrRemove("middleName", value)

    var familyName: String?
        get() = getString("familyName")
        set(value) = this.putOrRemove("familyName", value)

    var nameSuffix: String?
        get() = getString("nameSuffix")
        set(value) = this.putOrRemove("nameSuffix", value)

    var fullName: String?
        get() = getString("fullName")
        set(value) = this.putOrRemove("fullName", value)

    var organizationName: String?
        get() = getString("organizationName")
        set(value) = this.putOrRemove("organizationName", value)

    var jobTitle: String?
        get() = getString("jobTitle")
        set(value) = this.putOrRemove("jobTitle", value)

    /**
     * Holds only the ParseFile reference stored in the field, and reading it does not load the
     * image bytes.
     */
    var profileImage: ParseFile?
        get() = getParseFile("profileImage")
        set(value) = this.putOrRemove("profileImage", value)

    /**
     * The four key arrays are kept as raw JSONArray values. getJSONArray returns null when the
     * field is missing or is not an array, and the elements are not checked here.
     */
    var shownPersonalKeys: JSONArray?
        get() = getJSONArray("shownPersonalKeys")
        set(value) = this.putOrRemove("shownPersonalKeys", value)

    var personalKeys: JSONArray?
        get() = getJSONArray("personalKeys")
        set(value) = this.putOrRemove("personalKeys", value)

    var shownProfessionalKeys: JSONArray?
        get() = getJSONArray("shownProfessionalKeys")
        set(value) = this.putOrRemove("shownProfessionalKeys", value)

    var professionalKeys: JSONArray?
        get() = getJSONArray("professionalKeys")
        set(value) = this.putOrRemove("professionalKeys", value)

    /**
     * Builds a display name from the five name parts in a fixed order (prefix, given, middle,
     * family, suffix), skips absent or empty parts and joins the rest with single spaces. The
     * stored fullName field is never read. Example: prefix null, given "Ana", middle "", family
     * "Ruiz" and suffix null give "Ana Ruiz".
     */
    fun fullNameString(): String {
        val components = ArrayList<String>()
        // Inside let the value is already non-null, so isNullOrEmpty only drops empty strings, and
        // a part made of spaces is added as is.
        this.namePrefix?.let { if (!it.isNullOrEmpty()) components.add(it) }
        this.givenName?.let { if (!it.isNullOrEmpty()) components.add(it) }
        this.middleName?.let { if (!it.isNullOrEmpty()) components.add(it) }
        this.familyName?.let { if (!it.isNullOrEmpty()) components.add(it) }
        this.nameSuffix?.let { if (!it.isNullOrEmpty()) components.add(it) }
        // With no usable parts the list is empty and the result is an empty string, not null.
        return components.joinToString(separator = " ")
    }
}
