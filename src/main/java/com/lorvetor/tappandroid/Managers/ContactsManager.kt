package com.lorvetor.tappandroid.Managers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract

/**
 * Custom MIMETYPE values for app-specific Data rows; queryFor(mimeType, id) filters on them.
 */
val TAPP_MIME = "com.lorvetor.tapp/tapp-object"

val TAPP_INVITE_MIME = "com.lorvetor.tapp/tapp-invite"

val TAPP_FACEBOOK_MIME = "com.lorvetor.tapp/facebook"
val TAPP_TWITTER_MIME = "com.lorvetor.tapp/twitter"
val TAPP_SNAPCHAT_MIME = "com.lorvetor.tapp/snapchat"
val TAPP_INSTAGRAM_MIME = "com.lorvetor.tapp/instagram"
val TAPP_LINKEDIN_MIME = "com.lorvetor.tapp/linkedin"

/**
 * Social rows reuse the generic DATA1 to DATA3 columns for id, name and URL.
 */
val TAPP_SOCIAL_ID = ContactsContract.Data.DATA1
val TAPP_SOCIAL_NAME = ContactsContract.Data.DATA2
val TAPP_SOCIAL_URL = ContactsContract.Data.DATA3

fun Context.queryFor(uri: Uri, id: String) : Cursor? {
    return queryFor(uri, ContactsContract.RawContacts.CONTACT_ID + "=?", arrayOf(id))
}

fun Context.queryFor(uri: Uri, id: String, each:(Cursor) -> Unit, finished:() -> Unit) {
    return queryFor(uri, ContactsContract.RawContacts.CONTACT_ID + "=?", arrayOf(id), each, finished)
}

fun Context.queryFor(mimeType: String, id: String, each:(Cursor) -> Unit, finished:() -> Unit) {
    return queryFor(ContactsContract.Data.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", arrayOf(id, mimeType), each, finished)
}

/**
 * Runs each once per row and closes the cursor, then calls finished even when no row matched.
 */
fun Context.queryFor(uri: Uri, selection: String, params: Array<String>, each:(Cursor) -> Unit, finished:() -> Unit) {
    val data = this.contentResolver.query(uri, null, selection, params, null)
    data.use { r ->
        while (r.moveToNext()) {
            each(r)
        }
    }
    finished()
}

fun Context.queryFor(mimeType: String, id: String) : Cursor? {
    return queryFor(ContactsContract.Data.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", arrayOf(id, mimeType))
}

// Returns the cursor moved to its first row, or null (and closed) when nothing matches
fun Context.queryFor(uri: Uri, selection: String, params: Array<String>) : Cursor? {
    var data = this.contentResolver.query(uri, null, selection, params, null)
    if (data.getCount() > 0) {
        data.moveToNext()
        // The caller owns the returned cursor and must close it.
        return data
    } else {
        data.close()
        return null
    }
}

fun Context.insert(values: ContentValues) {
    val id = values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)
    val mimeType = values.getAsString(ContactsContract.Data.MIMETYPE)
    values.put(ContactsContract.Data.RAW_CONTACT_ID, id)
    values.put(ContactsContract.Data.MIMETYPE, mimeType)
    this.contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
}

@JvmOverloads
fun Context.updateOrInsert(values: ContentValues, extraCriteria:String? = null) {
    // Both lookup values come from values itself, so it must already hold RAW_CONTACT_ID and
    // MIMETYPE.
    val id = values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)
    val mimeType = values.getAsString(ContactsContract.Data.MIMETYPE)

    val selection: String
    // extraCriteria is appended as written and must add no ? placeholders, since only id and
    // mimeType are bound.
    if (extraCriteria != null) {
        selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?" + " AND " + extraCriteria
    } else {
        selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?"
    }

    // This cursor only tests whether a match exists; the update then rewrites every matching row.
    val cursor = queryFor(ContactsContract.Data.CONTENT_URI, selection, arrayOf(id, mimeType))
    if (cursor != null) {
        this.contentResolver.update(ContactsContract.Data.CONTENT_URI, values, selection, arrayOf(id, mimeType))
        cursor.close()
    } else {
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id)
        values.put(ContactsContract.Data.MIMETYPE, mimeType)
        this.contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
    }
}

/**
 * The named column must be part of this cursor's projection.
 */
fun Cursor.stringFrom(string: String) : String? {
    return this.getString(this.getColumnIndex(string))
}

fun Cursor.intFrom(string: String) : Int? {
    return this.getInt(this.getColumnIndex(string))
}

fun Cursor.longFrom(string: String) : Long? {
    return this.getLong(this.getColumnIndex(string))
}
