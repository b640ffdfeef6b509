/*
 * Reads and writes the device's Contacts provider for the app. Custom Data rows with app-specific
 * MIME types hold app ids, timestamps and social-network handles next to the standard name, phone,
 * email and photo rows. Small Context and Cursor extensions wrap provider queries and an
 * update-or-insert keyed by raw contact and MIME type, and the ContactsManager singleton builds on
 * them. The singleton keeps an in-memory contact list that a loader fills and a background block
 * enriches, and it holds callbacks until that load ends. It also creates raw contacts from profile
 * data or an invitation and re-reads them, and it schedules a single reminder alarm.
 */
package com.lorvetor.tappandroid.Managers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract


import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.LoaderManager
import android.app.PendingIntent
import android.content.ContentUris
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log

import com.lorvetor.tappandroid.DataObjects.Invitation
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.AlarmReceiver
import com.lorvetor.tappandroid.App
import com.lorvetor.tappandroid.R

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.util.Calendar
import java.util.Date

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * MIME type of the Data row that stores the app's id for a contact in DATA1 and its write time in
 * epoch milliseconds in DATA4. fetchContact and onLoadFinished read these back as tappId and
 * tappedTime.
 */
val TAPP_MIME = "com.lorvetor.tapp/tapp-object"

/**
 * MIME type of the invitation Data row, laid out like the TAPP_MIME row and read back as
 * invitationId and invitationTime.
 */
val TAPP_INVITE_MIME = "com.lorvetor.tapp/tapp-invite"

/**
 * Per-network MIME types written by createContact. Each raw contact holds at most one row of each,
 * because updateOrInsert is called for them without extra criteria and so matches on MIME type
 * alone.
 */
val TAPP_FACEBOOK_MIME = "com.lorvetor.tapp/facebook"
val TAPP_TWITTER_MIME = "com.lorvetor.tapp/twitter"
val TAPP_SNAPCHAT_MIME = "com.lorvetor.tapp/snapchat"
val TAPP_INSTAGRAM_MIME = "com.lorvetor.tapp/instagram"
val TAPP_LINKEDIN_MIME = "com.lorvetor.tapp/linkedin"

/**
 * Column aliases for the custom rows: the generic DATA1, DATA2 and DATA3 columns carry the network
 * id, the display name or handle, and a profile URL.
 */
val TAPP_SOCIAL_ID = ContactsContract.Data.DATA1
val TAPP_SOCIAL_NAME = ContactsContract.Data.DATA2
val TAPP_SOCIAL_URL = ContactsContract.Data.DATA3

/**
 * Filters on the contact_id column, so uri must name a table that exposes it, as the Data and
 * phone URIs do. A non-null result is positioned on its first row and the caller must close it.
 */
fun Context.queryFor(uri: Uri, id: String) : Cursor? {
    return queryFor(uri, ContactsContract.RawContacts.CONTACT_ID + "=?", arrayOf(id))
}

/**
 * Streaming form of the lookup above: each row is handed to each, then finished runs. With zero
 * matches only finished runs.
 */
fun Context.queryFor(uri: Uri, id: String, each:(Cursor) -> Unit, finished:() -> Unit) {
    return queryFor(uri, ContactsContract.RawContacts.CONTACT_ID + "=?", arrayOf(id), each, finished)
}

/**
 * The same streaming walk, limited to the contact's Data rows of one MIME type, with both values
 * bound as parameters.
 */
fun Context.queryFor(mimeType: String, id: String, each:(Cursor) -> Unit, finished:() -> Unit) {
    return queryFor(ContactsContract.Data.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", arrayOf(id, mimeType), each, finished)
}

/**
 * use closes the cursor even when each throws. finished is called after the close, and only when
 * the walk completed without an exception.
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

/**
 * Returns the first Data row of that MIME type for the contact, which suits one-row kinds like
 * TAPP_MIME. Any further rows of the same type are not read.
 */
fun Context.queryFor(mimeType: String, id: String) : Cursor? {
    return queryFor(ContactsContract.Data.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", arrayOf(id, mimeType))
}

// Returns the cursor moved to its first row, or null (and closed) when nothing matches
fun Context.queryFor(uri: Uri, selection: String, params: Array<String>) : Cursor? {
    var data = this.contentResolver.query(uri, null, selection, params, null)
    if (data.getCount() > 0) {
        data.moveToNext()
        // The returned cursor stays open; every caller in this file closes it, either after
        // reading or in a finally block.
        return data
    } else {
        data.close()
        return null
    }
}

/**
 * Inserts one Data row. values must already hold RAW_CONTACT_ID and MIMETYPE; both are read and
 * put back unchanged before the insert.
 */
fun Context.insert(values: ContentValues) {
    val id = values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)
    val mimeType = values.getAsString(ContactsContract.Data.MIMETYPE)
    values.put(ContactsContract.Data.RAW_CONTACT_ID, id)
    values.put(ContactsContract.Data.MIMETYPE, mimeType)
    this.contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
}

@JvmOverloads
fun Context.updateOrInsert(values: ContentValues, extraCriteria:String? = null) {
    val id = values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)
    val mimeType = values.getAsString(ContactsContract.Data.MIMETYPE)

    // extraCriteria is appended as raw SQL, not as a bound parameter. The parameter array always
    // has exactly two entries, so the criteria must contain no '?' placeholders. createContact
    // passes, for example, Phone.TYPE compared to TYPE_WORK to narrow a lookup to the work number.
    val selection: String
    if (extraCriteria != null) {
        selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?" + " AND " + extraCriteria
    } else {
        selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?"
    }

    // Only existence is checked here; queryFor returns null and closes its cursor when nothing
    // matches.
    val cursor = queryFor(ContactsContract.Data.CONTENT_URI, selection, arrayOf(id, mimeType))
    if (cursor != null) {
        // update rewrites every row matching the selection. Without extraCriteria, all rows of
        // that MIME type on the raw contact would receive the same values, so every phone row
        // would get one number.
        this.contentResolver.update(ContactsContract.Data.CONTENT_URI, values, selection, arrayOf(id, mimeType))
        cursor.close()
    } else {
        // With no match a new row is inserted. Because the selection used the id and MIME type
        // taken from values, the next call with the same values finds and updates this row instead
        // of adding another.
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id)
        values.put(ContactsContract.Data.MIMETYPE, mimeType)
        this.contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
    }
}

/**
 * Reads by column name from the current row, so the cursor must already be positioned, as queryFor
 * leaves it.
 */
fun Cursor.stringFrom(column: String) : String? {
    return this.getString(this.getColumnIndex(column))
}

/**
 * getInt returns a primitive, so this result is never null despite the nullable return type;
 * longFrom behaves the same way.
 */
fun Cursor.intFrom(column: String) : Int? {
    return this.getInt(this.getColumnIndex(column))
}

/**
 * Callers therefore test the value rather than null, for example DATA4 > 0 for a stored time.
 */
fun Cursor.longFrom(column: String) : Long? {
    return this.getLong(this.getColumnIndex(column))
}

/**
 * A singleton that is both the loader callback for the full contact list and the home of the
 * contact operations below. Its state is shared by all callers and is touched from the UI thread
 * and from anko background blocks.
 */
@SuppressLint("StaticFieldLeak")
object ContactsManager : LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Columns read from the Contacts table by fetchContact, fillInContactDetails and the loader;
     * any column read by name from those cursors must be listed here.
     */
    val PROJECTION: Array<String> = arrayOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.SORT_KEY_PRIMARY,
            ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
            ContactsContract.Contacts.IN_VISIBLE_GROUP)

    /**
     * Cached contact list. onLoadFinished replaces it whole on the UI thread, while fetchContact
     * appends single contacts from a background block.
     */
    var contacts: ArrayList<Contact> = ArrayList()
    /**
     * True from the start of a load until its callbacks have run. While it is set, fetch calls
     * only queue their callback.
     */
    var loading = false
    var displayingContact: Contact? = null
    /**
     * Callbacks waiting for the current load. Each one is called once when the load ends, and the
     * list is then emptied.
     */
    var contactsLoadedCallbacks: MutableList<() -> Unit> = arrayListOf()

    /**
     * Set to true by createContact(JSONObject) once it has written a contact and found it again.
     */
    var shouldDoAutoFollows = false
    /**
     * Loader id for restartLoader. Restarting with the same id replaces any running load with a
     * fresh one instead of adding a second loader.
     */
    val CONTACTS_LOADER_ID = 1
    /**
     * Held weakly so the singleton does not keep an activity alive. Both onCreateLoader and the
     * background enrichment in onLoadFinished read it.
     */
    var activeActivity: WeakReference<Activity>? = null

    @SuppressLint("DefaultLocale")
    fun fetchContact(activity: Activity, contactId: String,
                     callback: ((Contact?) -> Unit)?) {
        if (ContextCompat.checkSelfPermission(
                        activity.applicationContext, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
            callback?.invoke(null)
        }
        else {
            val content = activity.contentResolver
            // _id is unique, so at most one row comes back and the sort order has no effect.
            var cursor = content.query(ContactsContract.Contacts.CONTENT_URI,
                    PROJECTION, "_id = ?", arrayOf(contactId), ContactsContract.Contacts.SORT_KEY_PRIMARY)
            if (cursor.count > 0) {
                cursor.moveToNext()
                val contact = Contact()

                contact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                contact.id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                contact.photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI))
                contact.photoThumbnailUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
                contact.lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
                contact.sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY))

                var id = contact.id
                val context = activity
                if (id != null && context != null) {
                    // These Data lookups are keyed by the aggregate contact id, not a raw contact
                    // id, so rows from any raw contact of that contact are found.
                    val mimeCursor = context.queryFor(TAPP_MIME, id)
                    if (mimeCursor != null) {
                        // Null and blank DATA1 both count as "no id". Null becomes true through
                        // the elvis and blank is true, so the negation skips both; a value like
                        // "abc" gives false, which is negated to true, and that value is kept.
                        if (!(mimeCursor.stringFrom(TAPP_SOCIAL_ID)?.isBlank() ?: true)) {
                            contact.tappId = mimeCursor.stringFrom(TAPP_SOCIAL_ID)
                            val timeMillis = mimeCursor.longFrom(ContactsContract.Data.DATA4)
                            // A zero or negative DATA4 leaves tappedTime unset.
                            if (timeMillis != null && timeMillis > 0) {
                                contact.tappedTime = Date(timeMillis)
                            }
                        }
                        mimeCursor.close()
                    }

                    // Same rules as the TAPP_MIME row: a non-blank DATA1 becomes invitationId and
                    // a positive DATA4 becomes the invitation time.
                    val invitationCursor = context.queryFor(TAPP_INVITE_MIME, id)
                    if (invitationCursor != null) {
                        if (!(invitationCursor.stringFrom(TAPP_SOCIAL_ID)?.isBlank() ?: true)) {
                            contact.invitationId = invitationCursor.stringFrom(TAPP_SOCIAL_ID)
                            val timeMillis = invitationCursor.longFrom(ContactsContract.Data.DATA4)
                            if (timeMillis != null && timeMillis > 0) {
                                contact.invitationTime = Date(timeMillis)
                            }
                        }
                        invitationCursor.close()
                    }

                    var phones = ArrayList<ContactPhoneNumber>()
                    // queryFor leaves the phone cursor on its first row, so the do-while reads
                    // that row before advancing. A plain while(moveToNext) would skip it.
                    val phoneCursor = context.queryFor(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    id)
                    if (phoneCursor != null) {
                        try {
                            do {
                                val phoneNumber = phoneCursor.stringFrom(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                val phoneLabel = phoneCursor.stringFrom(ContactsContract.CommonDataKinds.Phone.LABEL)
                                val phoneTypeId = phoneCursor.intFrom(ContactsContract.CommonDataKinds.Phone.TYPE)

                                // Entries carry no row id; the fourth constructor argument stays
                                // null.
                                phones.add(ContactPhoneNumber(phoneNumber, phoneLabel, phoneTypeId))
                            } while (phoneCursor.moveToNext())
                        } finally {
                            // finally closes the phone cursor even if a column read throws.
                            phoneCursor.close()
                        }
                    }
                    contact.phoneNumbers = phones
                }
                // The cache add runs on a background thread and skips any contact whose id is
                // already cached, so fetching the same contact twice keeps a single entry.
                doAsync {
                    if (contacts.none { c -> c.id == contact.id }) {
                        contacts.add(contact)
                    }
                }
                // callback runs right away on the calling thread and may run before the background
                // add has updated contacts.
                callback?.invoke(contact)
            }
            else {
                cursor.close()
                callback?.invoke(null)
            }
        }
    }

    /**
     * Reads the contact with contact.id and all its detail rows, on the calling thread. The
     * returned contact has no id when the provider holds no such contact.
     */
    fun fillInContactDetails(contact: Contact, context: Context): Contact {
        // Without an id nothing can be looked up, so the contact comes back untouched.
        val id = contact.id ?: return contact
        val cursor = context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, "_id = ?", arrayOf(id), null)
        // use closes the cursor also on the early return below.
        cursor.use {
            if (!it.moveToFirst()) {
                contact.id = null
                return contact
            }
            contact.displayName = it.stringFrom(ContactsContract.Contacts.DISPLAY_NAME)
            contact.photoUri = it.stringFrom(ContactsContract.Contacts.PHOTO_URI)
            contact.photoThumbnailUri = it.stringFrom(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)
            contact.lookupKey = it.stringFrom(ContactsContract.Contacts.LOOKUP_KEY)
            contact.sortKey = it.stringFrom(ContactsContract.Contacts.SORT_KEY_PRIMARY)
        }
        // Both helpers receive the same contact, context and id along with this context, which
        // wraps only a weak reference to the contact. The contact is returned after both calls
        // return.
        val asyncContext = AnkoAsyncContext(WeakReference(contact))
        ContactFillInTask(contact, context, id) {}.invoke(asyncContext)
        ContactFillIn(contact, context, id) {}.execute(asyncContext)
        return contact
    }

    /**
     * Writes the contact's rows, deletes removedObjects' rows and stores the photo (the edited
     * image, else sourceImage); the writes run on the UI thread.
     */
    fun saveContactToAndroidContacts(contact: Contact, removedObjects: List<Any>, sourceImage: ByteArray?): Boolean {
        // Runs with the application context from App, not an activity. The return value is a
        // constant true.
        ContactSaveChangesAction(contact, sourceImage, App.instance.context, removedObjects) {}.invoke(AnkoAsyncContext(WeakReference(contact)))
        return true
    }

    /**
     * Starts one load of all contacts. When READ_CONTACTS is missing, it asks for READ and WRITE
     * contacts permission instead. callback is queued and runs once the load ends, also when a
     * load is already in progress.
     */
    fun fetchContacts(activity: Activity, callback: (() -> Unit)?) {
        // The callback is queued before the loading check, so callers who arrive during a load are
        // notified by that same load.
        if (callback != null) contactsLoadedCallbacks.add(callback)
        if (loading) {
            return
        } else {
            loading = true
        }

        // Local request code for the permission dialog; both permissions are asked for in one
        // request.
        val PERMISSIONS_REQUEST_CONTACTS = 1
        val permissions = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

        //check for the required permissions
        Log.w("Def", "checking permisssions")
        if (ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            //request the permission
            Log.w("Def", "no permission")
            // The load itself is not started here. loading stays set while the request is open, so
            // a second fetch asks no second time; the permission result releases it.
            ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CONTACTS)
        } else {
            Log.w("Def", "got permission")
            activeActivity = WeakReference(activity)
            // The load runs through the activity's LoaderManager with this object as its
            // callbacks, so onCreateLoader and later onLoadFinished follow from this call.
            activity.loaderManager.restartLoader(CONTACTS_LOADER_ID, null, this)

        }
    }

    /**
     * Like fetchContacts, but it never prompts. Without READ_CONTACTS it only clears loading; the
     * callback queued here then stays in the list and runs when a later load finishes.
     */
    fun fetchContactsIfPossible(activity: Activity, callback: (() -> Unit)?) {
        if (callback != null) contactsLoadedCallbacks.add(callback)
        if (loading) {
            return
        } else {
            loading = true
        }

        //check for the required permissions
        if (ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            Log.w("Def", "got permissionx")
            activeActivity = WeakReference(activity)
            activity.loaderManager.restartLoader(CONTACTS_LOADER_ID, null, this)
        } else {
            Log.w("Def", "nopepermission")
            // Releasing loading here lets a later fetchContacts start its own load and request
            // permission.
            loading = false
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Above Lollipop, only contacts in the default directory are loaded. On Lollipop and older
        // the selection is null and every contact row is returned.
        @SuppressLint("InlinedApi")
        val SELECTION: String? = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            //Filter to contacts in the default directory only
            "(${ContactsContract.Contacts.IN_DEFAULT_DIRECTORY} = 1)"
        } else {
            null
        }
        // Rows come sorted by the primary sort key, and the cache keeps this order because
        // contacts are appended as they are read.
        val sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY
        // onCreateLoader dereferences activeActivity with !!, so both fetch paths set it before
        // calling restartLoader. Setting it afterwards would throw when the loader is created.
        return CursorLoader(activeActivity!!.get(),
                ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, null, sortOrder)
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {
        //do nothing yet
    }

    /**
     * Receives the loader's cursor. A null cursor does nothing, which leaves loading set and the
     * callbacks queued.
     */
    override fun onLoadFinished(loader: Loader<Cursor>?, cursor: Cursor?) {
        if (cursor != null) {
            val count = cursor.count

            if (count > 0) {
                // With rows, the cursor is rewound before the background walk, which reads from
                // the first row.
                cursor.moveToFirst()
                val theseContacts = ArrayList<Contact>()
                Log.w("Def", "Fetching $count")

                // Rows are read and each contact is enriched off the UI thread, since this runs
                // several provider queries per contact. Results collect in theseContacts and are
                // published only at the end.
                doAsync {
                    do {
                        val contact = Contact()

                        contact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        contact.id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                        contact.photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI))
                        contact.photoThumbnailUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
                        contact.lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
                        contact.sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY))

                        val id = contact.id
                        // The activity is read once per row. Once it is gone, the remaining
                        // contacts keep only the PROJECTION columns, without app id, invitation or
                        // phones.
                        val context = activeActivity?.get()

                        if (id != null && context != null) {
                            // Same enrichment as fetchContact: the non-blank DATA1 and positive
                            // DATA4 of the TAPP_MIME and invitation rows, then every phone row.
                            val mimeCursor = context.queryFor(TAPP_MIME, id)
                            if (mimeCursor != null) {
                                if (!(mimeCursor.stringFrom(TAPP_SOCIAL_ID)?.isBlank() ?: true)) {
                                    contact.tappId = mimeCursor.stringFrom(TAPP_SOCIAL_ID)
                                    val timeMillis = mimeCursor.longFrom(ContactsContract.Data.DATA4)
                                    if (timeMillis != null && timeMillis > 0) {
                                        contact.tappedTime = Date(timeMillis)
                                    }
                                }
                                mimeCursor.close()
                            }

                            val invitationCursor = context.queryFor(TAPP_INVITE_MIME, id)
                            if (invitationCursor != null) {
                                if (!(invitationCursor.stringFrom(TAPP_SOCIAL_ID)?.isBlank() ?: true)) {
                                    contact.invitationId = invitationCursor.stringFrom(TAPP_SOCIAL_ID)
                                    val timeMillis = invitationCursor.longFrom(ContactsContract.Data.DATA4)
                                    if (timeMillis != null && timeMillis > 0) {
                                        contact.invitationTime = Date(timeMillis)
                                    }
                                }
                                invitationCursor.close()
                            }

                            var phones = ArrayList<ContactPhoneNumber>()
                            val phoneCursor = context.queryFor(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    id)
                            if (phoneCursor != null) {
                                try {
                                    do {
                                        val phoneNumber = phoneCursor.stringFrom(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                        val phoneLabel = phoneCursor.stringFrom(ContactsContract.CommonDataKinds.Phone.LABEL)
                                        val phoneTypeId = phoneCursor.intFrom(ContactsContract.CommonDataKinds.Phone.TYPE)

                                        phones.add(ContactPhoneNumber(phoneNumber, phoneLabel, phoneTypeId))
                                    } while (phoneCursor.moveToNext())
                                } finally {
                                    phoneCursor.close()
                                }
                            }
                            contact.phoneNumbers = phones
                        }

                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_ALTERNATIVE))

                        theseContacts.add(contact)
                    } while (cursor != null && cursor.moveToNext())
                    // Publishing on the UI thread swaps the whole list at once, so readers see
                    // either the old list or the new one, never a half-built one. The callbacks
                    // run before the queue is cleared and loading is released.
                    uiThread {
                        contacts = theseContacts
                        for (callback in contactsLoadedCallbacks) {
                            callback()
                        }
                        contactsLoadedCallbacks.clear()
                        loading = false
                    }
                }
            } else {
                // With zero rows the callbacks run immediately, and the cached list is left as it
                // was rather than emptied.
                for (callback in contactsLoadedCallbacks) {
                    callback()
                }
                contactsLoadedCallbacks.clear()
                loading = false
            }
        }
    }

    fun findExistingContactFor(user: User, data: Map<String, String>, activity: Activity, completion: (Contact?) -> Unit) {
        // doSearch calls completion with null when no contacts are cached.
        val doSearch = {
            if (contacts.size <= 0) {
                completion(null)
            }
        }

        if (contacts.size > 0) {
            doSearch()
        } else {
            // With an empty cache a full load is started with doSearch queued as its callback, so
            // the check runs again after that load.
            fetchContacts(activity, doSearch)
        }
    }

    /**
     * Fetched from the system on first use by createReminder or cancelReminders, then kept.
     */
    var alarmManager: AlarmManager? = null

    /**
     * Schedules a broadcast for 24 hours from now about meeting contact, replacing any earlier
     * one. It does nothing without a current user.
     */
    fun createReminder(contact: Contact, context: Context) {
        val user = User.currentUser

        if (user != null) {
            // Let's set up a reminder for tomorrow at the current time using an AlarmReceiver

            var text = ""
            // Example: the user's given name is G and the contact has no firstName and display
            // name "First Last". At 20:00 the text reads "G, you met First last night! Tap to
            // connect with First on social media!"; before 18:00 it says "yesterday" instead.
            if (user.accountData?.isDataAvailable == true) {
                text += "${user.accountData?.givenName ?: ""}, you met "
            } else {
                text += "You met "
            }
            // firstName is used first, else the first space-separated word of displayName. split
            // always yields at least one element, so first() does not throw; with neither name the
            // text holds an empty name.
            val firstName = contact.firstName ?: contact.displayName?.split(" ")?.first() ?: ""
            text += "$firstName "
            // The hour is taken now, but the text is read at delivery, which is the same clock
            // time a day later. So a meeting from 18:00 onward is called last night.
            text = (if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 18) text + "last night" else text + "yesterday") +
                    "! Tap to connect with $firstName on social media!"

            if (alarmManager == null) {
                alarmManager = context.getSystemService(Activity.ALARM_SERVICE) as AlarmManager
            }

            val intent = Intent(context, AlarmReceiver::class.java)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.putExtra("text", text)
            val id = contact.id
            // An empty string is stored when the contact has no id, so the extra is always
            // present.
            if (id != null) {
                intent.putExtra("contact", id)
            } else {
                intent.putExtra("contact", "")
            }

            // Request code 999 and an intent that differs only in extras map to the same
            // PendingIntent, because extras are not part of intent matching. FLAG_UPDATE_CURRENT
            // swaps in the new text and contact.
            val pendingIntent =
                    PendingIntent.getBroadcast(context, 999, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            try {
                // Cancelling first drops any alarm still pending for an earlier contact, so at
                // most one reminder stays scheduled through this method.
                alarmManager?.cancel(pendingIntent)
            } catch (e: Exception) {}

            // set the alarm for tomorrow at the same time of day
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.HOUR, 24)

            // setExact with RTC_WAKEUP fires at that wall-clock time even while the device sleeps.
            alarmManager?.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
        }
    }

    /**
     * Rebuilds the component, category and request code used by createReminder. Extras play no
     * part in matching, so this cancels whichever reminder is pending.
     */
    fun cancelReminders(context: Context) {
        if (alarmManager == null) {
            alarmManager = context.getSystemService(Activity.ALARM_SERVICE) as AlarmManager
        }

        val intent = Intent(context, AlarmReceiver::class.java)

        intent.addCategory(Intent.CATEGORY_DEFAULT)

        val pendingIntent =
                PendingIntent.getBroadcast(context, 999, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        try {
            alarmManager?.cancel(pendingIntent)
        } catch (e: Exception) {}
    }

    /**
     * Creates or updates the raw contact for user from profile data. It downloads the photo in the
     * background, writes name, organization, phone, email, app and social rows on the UI thread,
     * then re-reads the contact and schedules a reminder. completion receives the contact and
     * whether a new raw contact was made.
     */
    fun createContact(activity: Activity, user: User?, data: JSONObject, completion: (contact: Contact?, created: Boolean) -> Unit) {
        // Without the contacts permission the provider refuses every write, so nothing is created.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return completion(null, false)
        }
        var photoBytes: ByteArray? = null
        var didCreation = false

        // The photo is downloaded off the UI thread. A failure or a missing key leaves photoBytes
        // null, and the contact is then written without a photo.
        doAsync {
            if (data.has("profileImageUrl")) {
                try {
                    val stringUrl: String = data.getString("profileImageUrl")
                    val url = URL(stringUrl)
                    photoBytes = url.readBytes()
                } catch (e: Exception) {
                }
            }

            uiThread {
                // All provider writes below run on the UI thread after the download has ended.
                val content = activity.contentResolver
                // Finds a TAPP_MIME Data row whose DATA1 equals the user's id; with no user, the
                // literal "INVALID" is matched. A match means this user was saved before, and its
                // raw contact is reused.
                var cursor = content.query(ContactsContract.Data.CONTENT_URI, arrayOf(
                        ContactsContract.Data.CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID),
                        "${ContactsContract.Data.MIMETYPE} = ? AND $TAPP_SOCIAL_ID = ?",
                        arrayOf(TAPP_MIME, (user?.objectId ?: "INVALID")),
                        null)

                var rawContactId: String? = null
                var contactId: String? = null

                if (cursor.count > 0) {
                    cursor.moveToFirst()

                    contactId = cursor.stringFrom(ContactsContract.Data.CONTACT_ID)
                    rawContactId = cursor.stringFrom(ContactsContract.Data.RAW_CONTACT_ID)
                }

                val values = ContentValues()

                // No match: a new raw contact with account type and name "Tapp" is inserted, and
                // its id is parsed from the returned URI. didCreation records this for completion.
                if (rawContactId == null && contactId == null) {
                    values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "Tapp")
                    values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "Tapp")
                    rawContactId = "${ContentUris.parseId(activity.contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values))}"
                    values.clear()
                    didCreation = true
                } else if (rawContactId == null) {
                    values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "Tapp")
                    values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "Tapp")
                    values.put(ContactsContract.RawContacts.CONTACT_ID, contactId)
                    rawContactId = "${ContentUris.parseId(activity.contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values))}"
                    values.clear()
                }

                // From here each block fills values, writes them with updateOrInsert and clears
                // them, so keys from one row kind never carry into the next.
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                // Only keys present in data are written. On update, an absent key leaves the
                // existing column unchanged.
                if (data.has(activity.getString(R.string.profileDataKeyGivenName))) {
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            data.getString(activity.getString(R.string.profileDataKeyGivenName))
                    )
                }

                if (data.has(activity.getString(R.string.profileDataKeyFamilyName))) {
                    values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            data.getString(activity.getString(R.string.profileDataKeyFamilyName)))
                }

                activity.updateOrInsert(values)
                values.clear()

                // The organization row is written when either field is present, holding whichever
                // of the two fields exist.
                if (data.has(activity.getString(R.string.profileDataKeyCompanyName)) ||
                        data.has(activity.getString(R.string.profileDataKeyJobTitle)) ) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    if (data.has(activity.getString(R.string.profileDataKeyCompanyName))) {
                        values.put(ContactsContract.CommonDataKinds.Organization.COMPANY,
                                data.getString(activity.getString(R.string.profileDataKeyCompanyName)))
                    }

                    if (data.has(activity.getString(R.string.profileDataKeyJobTitle))) {
                        values.put(ContactsContract.CommonDataKinds.Organization.TITLE,
                                data.getString(activity.getString(R.string.profileDataKeyJobTitle)))
                    }
                    activity.updateOrInsert(values)
                    values.clear()
                }

                if (data.has(activity.getString(R.string.profileDataKeyWorkPhone))) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                            data.getString(activity.getString(R.string.profileDataKeyWorkPhone))
                    )
                    values.put(ContactsContract.CommonDataKinds.Phone.LABEL, "Work")
                    // The selection restricts the lookup to the work number
                    // so it is kept apart from the mobile one.
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                    activity.updateOrInsert(values, "${ContactsContract.CommonDataKinds.Phone.TYPE} = ${ContactsContract.CommonDataKinds.Phone.TYPE_WORK}")
                    values.clear()
                }

                if (data.has(activity.getString(R.string.profileDataKeyPersonalPhone))) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                            data.getString(activity.getString(R.string.profileDataKeyPersonalPhone))
                    )
                    values.put(ContactsContract.CommonDataKinds.Phone.LABEL, "Personal")
                    // TYPE_MOBILE is used here for the personal number.
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    activity.updateOrInsert(values, "${ContactsContract.CommonDataKinds.Phone.TYPE} = ${ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE}")
                    values.clear()
                }

                if (data.has(activity.getString(R.string.profileDataKeyWorkEmail))) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    values.put(ContactsContract.CommonDataKinds.Email.ADDRESS,
                            data.getString(activity.getString(R.string.profileDataKeyWorkEmail))
                    )
                    values.put(ContactsContract.CommonDataKinds.Email.LABEL, "Work")
                    values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    // Emails are keyed by type the same way as phones, so the work address updates
                    // only the work email row.
                    activity.updateOrInsert(values, "${ContactsContract.CommonDataKinds.Email.TYPE} = ${ContactsContract.CommonDataKinds.Email.TYPE_WORK}")
                    values.clear()
                }

                if (data.has(activity.getString(R.string.profileDataKeyPersonalEmail))) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    values.put(ContactsContract.CommonDataKinds.Email.ADDRESS,
                            data.getString(activity.getString(R.string.profileDataKeyPersonalEmail))
                    )
                    values.put(ContactsContract.CommonDataKinds.Email.LABEL, "Personal")
                    values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                    // The personal address is stored with the home email type and matched on that
                    // type.
                    activity.updateOrInsert(values, "${ContactsContract.CommonDataKinds.Email.TYPE} = ${ContactsContract.CommonDataKinds.Email.TYPE_HOME}")
                    values.clear()
                }

                // The app row links this raw contact to the user and is the row the lookup above
                // finds on the next call. DATA4 holds the write time in milliseconds, which
                // fetchContact turns into tappedTime.
                if (user != null) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, TAPP_MIME)
                    values.put(TAPP_SOCIAL_ID, user.objectId)
                    values.put(ContactsContract.Data.DATA4, Date().time)
                    activity.updateOrInsert(values)
                    values.clear()
                }

                // Each social block checks one key but also reads companion keys with getString,
                // which throws JSONException when a key is absent. Facebook needs its full-name
                // key, Twitter and Instagram need their id keys, and LinkedIn needs its full-name
                // and public profile URL keys.
                if (data.has(activity.getString(R.string.profileDataKeyFacebook))) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, TAPP_FACEBOOK_MIME)
                    values.put(TAPP_SOCIAL_ID, data.getString(activity.getString(R.string.profileDataKeyFacebook)))
                    values.put(TAPP_SOCIAL_NAME, data.getString(activity.getString(R.string.profileDataKeyFacebookFullName)))
                    activity.updateOrInsert(values)
                    values.clear()
                }

                if (data.has(activity.getString(R.string.profileDataKeyTwitter))) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, TAPP_TWITTER_MIME)
                    values.put(TAPP_SOCIAL_ID, data.getString(activity.getString(R.string.profileDataKeyTwitterID)))
                    values.put(TAPP_SOCIAL_NAME, data.getString(activity.getString(R.string.profileDataKeyTwitter)))
                    activity.updateOrInsert(values)
                    values.clear()
                }

                if (data.has(activity.getString(R.string.profileDataKeyInstagram))) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, TAPP_INSTAGRAM_MIME)
                    values.put(TAPP_SOCIAL_ID, data.getString(activity.getString(R.string.profileDataKeyInstagramID)))
                    values.put(TAPP_SOCIAL_NAME, data.getString(activity.getString(R.string.profileDataKeyInstagram)))
                    activity.updateOrInsert(values)
                    values.clear()
                }

                if (data.has(activity.getString(R.string.profileDataKeyLinkedIn))) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, TAPP_LINKEDIN_MIME)
                    values.put(TAPP_SOCIAL_ID, data.getString(activity.getString(R.string.profileDataKeyLinkedIn)))
                    values.put(TAPP_SOCIAL_NAME, data.getString(activity.getString(R.string.profileDataKeyLinkedInFullName)))
                    values.put(TAPP_SOCIAL_URL, data.getString(activity.getString(R.string.profileDataKeyLinkedInPublicProfileUrl)))
                    activity.updateOrInsert(values)
                    values.clear()
                }

                // Snapchat stores only the name in DATA2 and leaves DATA1 unset.
                if (data.has(activity.getString(R.string.profileDataKeySnapchat))) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, TAPP_SNAPCHAT_MIME)
                    values.put(TAPP_SOCIAL_NAME, data.getString(activity.getString(R.string.profileDataKeySnapchat)))
                    activity.updateOrInsert(values)
                    values.clear()
                }

                // The photo row is marked super primary so that it serves as the contact's photo.
                if (photoBytes != null) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)

                    values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                    values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
                    activity.updateOrInsert(values)
                    values.clear()
                }

                // The provider assigns the aggregate contact id for the raw contact, and it is
                // read back here by raw contact id.
                cursor = activity.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts.CONTACT_ID),
                        "${ContactsContract.RawContacts._ID}= ?", arrayOf(rawContactId), null)

                // No row means the raw contact cannot be found; completion still reports whether
                // one was created.
                if (cursor.count == 0) {
                    completion(null, didCreation)
                } else {
                    cursor.moveToNext()
                    contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID))
                    cursor.close()
                    shouldDoAutoFollows = true
                    // fetchContact runs synchronously on this UI thread. The reminder is scheduled
                    // only when the contact is found, but completion runs in either case.
                    fetchContact(activity, contactId!!) { contact ->
                        if (contact != null) {
                            createReminder(contact, activity)
                        }
                        completion(contact, didCreation)
                    }
                }
            }
        }
    }

    /**
     * Always inserts a new raw contact, without looking for an existing one, holding the name,
     * mobile number, optional photo and invitation row; it then re-reads the contact. completion
     * gets null without WRITE_CONTACTS or when the contact cannot be read back.
     */
    fun createContact(fullName: String, phoneNumber: String, country: String, image: Bitmap?, invitation: Invitation, activity: Activity, completion: (contact: Contact?) -> Unit) {
        // Without the contacts permission the provider refuses every write, so nothing is created.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return completion(null)
        }
        var photoBytes: ByteArray? = null

        doAsync {
            // The bitmap is JPEG-compressed at quality 80 off the UI thread. A failure leaves
            // photoBytes null, and no photo row is written.
            if (image != null) {
                try {
                    var stream = ByteArrayOutputStream()
                    image.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                    photoBytes = stream.toByteArray()
                } catch (e: Exception) {
                }
            }

            uiThread {
                var rawContactId: String? = null
                val values = ContentValues()
                values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "Tapp")
                values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "Tapp")
                // A new raw contact is inserted on every call, so two calls for the same person
                // create two.
                rawContactId = "${ContentUris.parseId(activity.contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values))}"
                values.clear()

                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                // The last space splits given name from family name: "A B C" gives "A B" and "C".
                // A single word goes whole into the given name, and "A " splits into "A" and an
                // empty family name.
                if (fullName.split(" ").size > 1) {
                    val firstName = fullName.substring(0, fullName.lastIndexOf(" "));
                    val lastName = fullName.substring(fullName.lastIndexOf(" ") + 1);
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                    values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                } else {
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, fullName)
                }
                activity.updateOrInsert(values)
                values.clear()

                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                        phoneNumber
                )
                values.put(ContactsContract.CommonDataKinds.Phone.LABEL, "Mobile")
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                // Matched on the mobile type, so only the mobile row of this raw contact is
                // updated.
                activity.updateOrInsert(values, "${ContactsContract.CommonDataKinds.Phone.TYPE} = ${ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE}")
                values.clear()

                if (photoBytes != null) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)

                    values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                    values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
                    activity.updateOrInsert(values)
                    values.clear()
                }

                if (invitation != null) {
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(ContactsContract.Data.MIMETYPE, TAPP_INVITE_MIME)
                    // The objectId in DATA1 and the current time in DATA4 are what fetchContact
                    // reads back as invitationId and invitationTime.
                    values.put(TAPP_SOCIAL_ID, invitation.objectId)
                    values.put(ContactsContract.Data.DATA4, Date().time)
                    activity.updateOrInsert(values)
                    values.clear()
                }

                // The new raw contact's aggregate id is read back so the full contact can be
                // loaded through fetchContact.
                val cursor = activity.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts.CONTACT_ID),
                        "${ContactsContract.RawContacts._ID}= ?", arrayOf(rawContactId), null)

                if (cursor.count == 0) {
                    completion(null)
                } else {
                    cursor.moveToNext()
                    val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID))
                    cursor.close()
                    // Unlike the profile-data createContact, this path schedules no reminder.
                    fetchContact(activity, contactId!!) { contact ->
                        completion(contact)
                    }
                }
            }
        }

    }
}
