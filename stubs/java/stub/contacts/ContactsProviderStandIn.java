// Stands in for the phone's contacts provider (authority com.android.contacts), which the system
// has on a device and Robolectric has not. Register it in a Robolectric process with
// Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY).
// It keeps contacts, raw contacts and data rows in an in-memory SQLite database and serves only the
// URIs the app uses through ContactsContract: contacts (query; delete by lookup key), raw_contacts
// (insert, query), data (insert, query, update, delete), data/phones, data/emails, data/postals
// (query) and contacts/<id>/photo (the photo bytes behind photo_uri and photo_thumb_uri).
// A new raw contact gets its own contact unless it names an existing contact_id; a contact's
// display_name and sort_key follow its structured name row; a postal row written in parts gets
// its formatted address.
package stub.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_LOOKUP = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int RAW_CONTACTS = 4;
    private static final int DATA = 5;
    private static final int PHONES = 6;
    private static final int EMAILS = 7;
    private static final int POSTALS = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/postals", POSTALS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No file name: the database lives in memory for as long as the provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The real contacts table has more columns, such as has_phone_number and starred;
                // a projection naming one of them fails on this table.
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                        + " display_name TEXT, sort_key TEXT COLLATE NOCASE, sort_key_alt TEXT COLLATE NOCASE,"
                        + " photo_uri TEXT, photo_thumb_uri TEXT,"
                        + " in_default_directory INTEGER DEFAULT 1, in_visible_group INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_name TEXT, account_type TEXT)");
                StringBuilder columns = new StringBuilder();
                StringBuilder view = new StringBuilder();
                for (int i = 1; i <= 14; i++) {
                    columns.append(", data").append(i).append(" TEXT");
                    view.append(", d.data").append(i);
                }
                db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT" + columns + ", data15 BLOB,"
                        + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)");
                // The data rows as the app reads them, with the contact_id of their raw contact.
                db.execSQL("CREATE VIEW data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                        + " r.contact_id AS contact_id, d.mimetype AS mimetype" + view + ", d.data15 AS data15,"
                        + " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary"
                        + " FROM data_rows d JOIN raw_contacts r ON r._id = d.raw_contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The real provider names a MIME type for each URI, such as Contacts.CONTENT_TYPE; here
        // every URI but a contact photo gives null.
        return MATCHER.match(uri) == CONTACT_PHOTO ? "image/jpeg" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table;
        String mimeType = null;
        switch (MATCHER.match(uri)) {
            case CONTACTS: table = "contacts"; break;
            case RAW_CONTACTS: table = "raw_contacts"; break;
            case DATA: table = "data"; break;
            case PHONES: table = "data"; mimeType = Phone.CONTENT_ITEM_TYPE; break;
            case EMAILS: table = "data"; mimeType = Email.CONTENT_ITEM_TYPE; break;
            case POSTALS: table = "data"; mimeType = StructuredPostal.CONTENT_ITEM_TYPE; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (mimeType != null) {
            // Each kind's URI shows only rows of its own mimetype.
            selection = Data.MIMETYPE + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = mimeType;
            if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            selectionArgs = args;
        }
        Cursor cursor = helper.getWritableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        Uri result;
        db.beginTransaction();
        try {
            switch (MATCHER.match(uri)) {
                case RAW_CONTACTS: {
                    // In the real provider contact_id is read-only, and aggregation joins raw
                    // contacts, for instance by matching names; here only a given contact_id joins
                    // them.
                    Long contactId = v.getAsLong(RawContacts.CONTACT_ID);
                    if (contactId == null || DatabaseUtils.queryNumEntries(db, "contacts", "_id = ?",
                            new String[]{String.valueOf(contactId)}) == 0) {
                        ContentValues contact = new ContentValues();
                        contact.put(Contacts.LOOKUP_KEY, UUID.randomUUID().toString());
                        contactId = db.insertOrThrow("contacts", null, contact);
                    }
                    v.put(RawContacts.CONTACT_ID, contactId);
                    result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, v));
                    break;
                }
                case DATA: {
                    // The real provider also fills derived columns, such as a phone's normalized
                    // number in data4; here only name and postal rows get derived values.
                    long id = db.insertOrThrow("data_rows", null, v);
                    if (v.containsKey(StructuredName.GIVEN_NAME) || v.containsKey(StructuredName.FAMILY_NAME)) {
                        rebuildDisplayName(db, v, idList(id));
                    }
                    rebuildFormattedAddress(db, v, idList(id));
                    refreshContacts(db);
                    result = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                    break;
                }
                default: throw new IllegalArgumentException("Unknown URI " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != DATA) throw new IllegalArgumentException("Unknown URI " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            List<String> ids = dataIds(db, selection, selectionArgs);
            if (ids.isEmpty()) return 0;
            count = db.update("data_rows", values, inIds(ids), ids.toArray(new String[0]));
            if (values.containsKey(StructuredName.GIVEN_NAME) || values.containsKey(StructuredName.FAMILY_NAME)) {
                rebuildDisplayName(db, values, ids);
            }
            rebuildFormattedAddress(db, values, ids);
            refreshContacts(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            switch (MATCHER.match(uri)) {
                case CONTACT_LOOKUP: {
                    // A contact goes with its raw contacts and their data rows.
                    String[] key = {uri.getPathSegments().get(2)};
                    String rawIds = "SELECT r._id FROM raw_contacts r JOIN contacts c ON c._id = r.contact_id WHERE c.lookup = ?";
                    db.delete("data_rows", "raw_contact_id IN (" + rawIds + ")", key);
                    db.delete("raw_contacts", "contact_id IN (SELECT _id FROM contacts WHERE lookup = ?)", key);
                    count = db.delete("contacts", "lookup = ?", key);
                    break;
                }
                case DATA: {
                    List<String> ids = dataIds(db, selection, selectionArgs);
                    if (ids.isEmpty()) return 0;
                    count = db.delete("data_rows", inIds(ids), ids.toArray(new String[0]));
                    refreshContacts(db);
                    break;
                }
                default: throw new IllegalArgumentException("Unknown URI " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The photo of a contact: the bytes of its photo row, super-primary first.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO) throw new FileNotFoundException(uri.toString());
        byte[] bytes;
        try (Cursor c = helper.getWritableDatabase().query("data", new String[]{Photo.PHOTO},
                "contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
                new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE},
                null, null, "is_super_primary DESC, _id", "1")) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            bytes = c.getBlob(0);
        }
        try {
            File file = File.createTempFile("contact-photo", ".jpg", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return pfd;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    private static List<String> idList(long id) {
        List<String> ids = new ArrayList<>();
        ids.add(String.valueOf(id));
        return ids;
    }

    private static String inIds(List<String> ids) {
        StringBuilder s = new StringBuilder(BaseColumns._ID + " IN (?");
        for (int i = 1; i < ids.size(); i++) s.append(", ?");
        return s.append(")").toString();
    }

    private static List<String> dataIds(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.query("data", new String[]{BaseColumns._ID}, selection, selectionArgs, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    /**
     * A name row written with given or family name but no display name gets "given family" as its
     * display name (data1).
     */
    private static void rebuildDisplayName(SQLiteDatabase db, ContentValues values, List<String> ids) {
        // The real provider also builds the name from prefix, middle name and suffix, and splits a
        // display name written alone into its parts; here neither happens.
        if (values.containsKey(StructuredName.DISPLAY_NAME)) return;
        List<String> args = new ArrayList<>(ids);
        args.add(StructuredName.CONTENT_ITEM_TYPE);
        db.execSQL("UPDATE data_rows SET data1 = NULLIF(TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')), '')"
                + " WHERE " + inIds(ids) + " AND mimetype = ?", args.toArray());
    }

    /**
     * A postal row written without a formatted address gets its parts joined as that (data1):
     * street, "city, region postcode" and country, one a line.
     */
    private static void rebuildFormattedAddress(SQLiteDatabase db, ContentValues values, List<String> ids) {
        // The real provider also joins PO box and neighborhood, and copies a formatted address
        // written alone into street; here those parts stay as written.
        if (values.containsKey(StructuredPostal.FORMATTED_ADDRESS)) return;
        for (String id : ids) {
            try (Cursor c = db.query("data_rows", new String[]{StructuredPostal.STREET, StructuredPostal.CITY,
                            StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY},
                    "_id = ? AND mimetype = ?", new String[]{id, StructuredPostal.CONTENT_ITEM_TYPE}, null, null, null)) {
                if (!c.moveToFirst()) continue;
                ContentValues formatted = new ContentValues();
                formatted.put(StructuredPostal.FORMATTED_ADDRESS, join("\n", c.getString(0),
                        join(" ", join(", ", c.getString(1), c.getString(2)), c.getString(3)), c.getString(4)));
                db.update("data_rows", formatted, "_id = ?", new String[]{id});
            }
        }
    }

    private static String join(String separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (joined.length() > 0) joined.append(separator);
            joined.append(part);
        }
        return joined.toString();
    }

    /**
     * display_name, sort_key and sort_key_alt follow each contact's first name row; photo_uri and
     * photo_thumb_uri point at contacts/<id>/photo while it has a photo row.
     */
    private static void refreshContacts(SQLiteDatabase db) {
        String nameRow = " FROM data WHERE data.contact_id = contacts._id AND data.mimetype = ? ORDER BY data._id LIMIT 1)";
        String photoUri = "(SELECT ? || contacts._id || '/photo' FROM data WHERE data.contact_id = contacts._id"
                + " AND data.mimetype = ? AND data.data15 IS NOT NULL LIMIT 1)";
        String name = StructuredName.CONTENT_ITEM_TYPE;
        // The real provider points photo_uri at a full-size display photo and keeps a scaled
        // thumbnail in data15; here both URIs give the bytes as written.
        String photoBase = Contacts.CONTENT_URI + "/";
        // The real provider falls back to nickname, organization, phone or email for display_name;
        // here a contact without a name row gets null.
        db.execSQL("UPDATE contacts SET"
                + " display_name = (SELECT COALESCE(NULLIF(data1, ''),"
                + " NULLIF(TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')), ''))" + nameRow + ","
                + " sort_key_alt = (SELECT CASE WHEN COALESCE(data2, '') <> '' AND COALESCE(data3, '') <> ''"
                + " THEN data3 || ', ' || data2 ELSE COALESCE(NULLIF(data1, ''), NULLIF(data2, ''), NULLIF(data3, '')) END" + nameRow + ","
                + " photo_uri = " + photoUri + ", photo_thumb_uri = " + photoUri,
                new Object[]{name, name, photoBase, Photo.CONTENT_ITEM_TYPE, photoBase, Photo.CONTENT_ITEM_TYPE});
        db.execSQL("UPDATE contacts SET sort_key = display_name");
    }
}
