package com.lorvetor.tappandroid;

import static com.lorvetor.tappandroid.Backend.click;
import static com.lorvetor.tappandroid.Backend.find;
import static com.lorvetor.tappandroid.Backend.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;
import com.lorvetor.tappandroid.Managers.ContactsManager;
import com.lorvetor.tappandroid.Managers.ContactsManagerKt;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stub.contacts.ContactsProviderStandIn;

/**
 * NATIVE graphics give bitmaps real pixels for compress, decode and getPixel. The 2000dp height
 * lays out every list row, because shownNames reads only the laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
public class ContactsTest extends AppTest {
    /**
     * One day in milliseconds, 86,400,000; the L makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentResolver resolver;
    /**
     * Replaced by each openContactsTab call.
     */
    private ActivityController<MainActivity> mainScreen;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
        resolver = app.getContentResolver();
        // The screens expect a Parse current user, so every test signs up a new one.
        Backend.signUp(Backend.newEmail());
    }

    /** The manager is a process-wide object: each test starts (and leaves it) as a new process would. */
    @Before
    @After
    public void freshContactsManager() {
        // Also runs before each test, because AppTest clears these only after a test.
        ContactsManager.INSTANCE.setContacts(new ArrayList<>());
        ContactsManager.INSTANCE.setLoading(false);
        ContactsManager.INSTANCE.getContactsLoadedCallbacks().clear();
        ContactsManager.INSTANCE.setDisplayingContact(null);
    }

    @Test
    public void contactsTabListsSortedContactsWithTappsAndInvitesSearchesAndTogglesRecents() throws Exception {
        // Zoe was tapped two days ago and Bob invited three days ago, Carl was tapped now, and Ann
        // has neither.
        long now = System.currentTimeMillis();
        // A TAPP_MIME row holds the other user's id in data1 and the time of the tapp, in
        // milliseconds, in data4.
        row(contact("Zoe", "Young"), ContactsManagerKt.getTAPP_MIME(), "data1", "userZ", "data4", now - 2 * DAY);
        row(contact("Bob", "Stone"), ContactsManagerKt.getTAPP_INVITE_MIME(), "data1", "inviteB", "data4", now - 3 * DAY);
        contact("Ann", "Lee");
        row(contact("Carl", "Moss"), ContactsManagerKt.getTAPP_MIME(), "data1", "userC", "data4", now);
        // The permissions are granted only after the inserts, so they gate the app's reads and not
        // these writes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        MainActivity main = openContactsTab();
        waitFor(() -> shownNames(main).size() == 4);
        // The full list is sorted by name.
        assertEquals(asList("Ann Lee", "Bob Stone", "Carl Moss", "Zoe Young"), shownNames(main));
        java.text.DateFormat date = android.text.format.DateFormat.getDateFormat(main);
        // Both dates use the device's short date format; Carl's tapp is "now" and Bob's invite is
        // three days back.
        assertNotNull(find(list(main), "Tapped on " + date.format(new Date(now))));
        assertNotNull(find(list(main), "Invited on " + date.format(new Date(now - 3 * DAY))));

        SearchView search = contactsView(main).findViewById(R.id.searchView);
        // "o" matches Bob Stone, Carl Moss and Zoe Young but not Ann Lee.
        search.setQuery("o", false);
        settle();
        assertEquals(asList("Bob Stone", "Carl Moss", "Zoe Young"), shownNames(main));
        search.setQuery("", false);

        View fab = main.findViewById(R.id.tappFAB);
        // The FAB toggles recents: only contacts with a tapp or invite row, newest first, so Carl
        // (now), Zoe (-2 days) and Bob (-3 days); Ann drops out.
        fab.performClick();
        settle();
        assertEquals(asList("Carl Moss", "Zoe Young", "Bob Stone"), shownNames(main));
        // In recents mode the FAB shows the close icon, and toggling again restores the recents
        // icon with the sorted list.
        assertEquals(R.drawable.close_3, fabIcon(main));
        fab.performClick();
        settle();
        assertEquals(asList("Ann Lee", "Bob Stone", "Carl Moss", "Zoe Young"), shownNames(main));
        assertEquals(R.drawable.recents_1, fabIcon(main));
    }

    @Test
    public void recentsShowTheTwentyNewest() throws Exception {
        long now = System.currentTimeMillis();
        // Contact i is tapped i days ago and named No plus the i-th letter, so NoA is the newest
        // and NoU (i = 20) the oldest.
        for (int i = 0; i < 21; i++) {
            row(contact("Tapped", "No" + (char) ('A' + i)), ContactsManagerKt.getTAPP_MIME(), "data1", "user" + i, "data4", now - i * DAY);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        MainActivity main = openContactsTab();
        // Counts adapter items, not laid-out children, so all 21 count even if they do not fit on
        // screen.
        waitFor(() -> list(main).getAdapter().getItemCount() == 21);

        main.findViewById(R.id.tappFAB).performClick();
        settle();
        // Recents keep 20 contacts, so the oldest, NoU, is left out.
        assertEquals(20, list(main).getAdapter().getItemCount());
        assertEquals("Tapped NoA", shownNames(main).get(0));
    }

    @Test
    public void contactsTabAsksForThePermissionAndLoadsOnceGranted() throws Exception {
        contact("Ann", "Lee");
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        click(main, "Personal"); // the contacts page beside it starts and asks
        settle();
        // The first permission requested is READ_CONTACTS.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The grant alone does not notify the activity, so its result callback is called by hand
        // with the same request code.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        click(main, "Contacts");
        waitFor(() -> shownNames(main).equals(asList("Ann Lee")));

        mainScreen.pause().resume(); // the contacts are read anew, and their page is left meanwhile
        click(main, "Professional");
        // Waits for the reload that resume started to end while another page is shown; nothing is
        // asserted, so the test only checks that this finishes without throwing.
        waitFor(() -> !ContactsManager.INSTANCE.getLoading());
        settle();
    }

    @Test
    public void detailShowsHeaderAndLabelledRowsAndSendsMessagesAndCalls() throws Exception {
        long raw = fullContact();
        // Only this test adds a postal address, labelled Home.
        row(raw, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, "1 Main St\nSpringfield",
                StructuredPostal.STREET, "1 Main St", StructuredPostal.CITY, "Springfield", StructuredPostal.LABEL, "Home");
        ContactDetailActivity detail = openDetail("Ann Lee").get();
        View screen = detail.getWindow().getDecorView();
        assertNotNull(find(screen, "Acme"));
        android.graphics.drawable.Drawable photo = ((android.widget.ImageView) screen.findViewById(R.id.profilePhotoImageView)).getDrawable();
        // The header photo is decoded from the red PNG row, so a pixel in the middle of it reads
        // pure red.
        assertEquals(Color.RED, ((android.graphics.drawable.BitmapDrawable) photo).getBitmap().getPixel(5, 5));
        // Each pair is a row title and the value shown beside it; the titles are the labels in
        // upper case, for example "Mobile" becomes "MOBILE".
        for (String[] row : new String[][]{{"Job Title", "Engineer"}, {"MOBILE", "555-0100"}, {"WORK", "555-0199"},
                {"WORK", "ann@acme.example"}, {"HOMEPAGE", "acme.example"}, {"HOME", "1 Main St\nSpringfield"}}) {
            TextView value = find(screen, row[1]);
            assertEquals(row[0], ((TextView) ((View) value.getParent()).findViewById(R.id.titleTextView)).getText().toString());
        }

        // Messaging and calling use the first phone number, 555-0100.
        clickRow(detail, "Send Message");
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-0100", sms.getDataString());

        clickRow(detail, "Call Ann");
        // Without CALL_PHONE, the tap starts the permission request instead of a call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(detail).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The call is started only after the granted result comes in.
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
    }

    @Test
    public void editAndSaveWritesEveryFieldAndTheDetailShowsThem() throws Exception {
        long raw = fullContact();
        ActivityController<ContactDetailActivity> detail = openDetail("Ann Lee");
        EditContactActivity edit = openEdit(detail.get());
        View screen = edit.getWindow().getDecorView();
        ((TextView) screen.findViewById(R.id.firstNameEditText)).setText("Anna");
        ((TextView) screen.findViewById(R.id.lastNameEditText)).setText("Berg");
        ((TextView) screen.findViewById(R.id.jobTitleEditText)).setText("Director");
        ((TextView) screen.findViewById(R.id.organizationEditText)).setText("Acme Corp");
        // The changed field is found again by its new text before the label is picked for it.
        find(screen, "555-0100").setText("555-0123");
        pickLabel(edit, find(screen, "555-0123"), "Home");
        ((View) find(screen, "555-0199").getParent()).findViewById(R.id.deleteImageButton).performClick();
        // Deleting a row changes the list, which has to settle before other rows are looked up.
        settle();
        find(screen, "ann@acme.example").setText("anna@berg.example");
        find(screen, "acme.example").setText("berg.example");
        // This contact has no address, so the empty street and city fields can only be found by
        // their hints.
        byHint(screen, edit.getString(R.string.hint_street)).setText("2 Oak Ave");
        byHint(screen, edit.getString(R.string.hint_city)).setText("Shelbyville");
        pickLabel(edit, find(screen, "2 Oak Ave"), "Work");
        find(screen, "Old note").setText("Met at the fair");
        // With CAMERA granted beforehand, "Take a Photo" starts the camera at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.profilePhotoImageView).performClick();
        clickDialogButton("Take a Photo");
        Intent camera = shadowOf(edit).getNextStartedActivity();
        // The camera's result carries a thumbnail bitmap in the "data" extra, here solid blue.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", solid(Color.BLUE)));

        click(edit, "Save");
        // Saving writes to the provider off the main thread and then finishes, so this waits
        // rather than settles.
        waitFor(edit::isFinishing);
        assertEquals("Anna Berg", displayName(contactId(raw)));
        // Each entry joins the selected columns with "|"; the deleted 555-0199 row is gone and the
        // label is stored as "HOME".
        assertEquals(asList("555-0123|HOME"), rows(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.LABEL));
        assertEquals(asList("Acme Corp|Director"), rows(raw, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, Organization.TITLE));
        assertEquals(asList("anna@berg.example"), rows(raw, Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
        assertEquals(asList("berg.example"), rows(raw, Website.CONTENT_ITEM_TYPE, Website.URL));
        assertEquals(asList("2 Oak Ave|Shelbyville|WORK"), rows(raw, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.LABEL));
        assertEquals(asList("Met at the fair"), rows(raw, Note.CONTENT_ITEM_TYPE, Note.NOTE));
        Bitmap saved = android.graphics.BitmapFactory.decodeStream(resolver.openInputStream(
                android.net.Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + contactId(raw) + "/photo")));
        // The bounds on blue and red allow for the colour shifts of compression and scaling.
        assertTrue(Color.blue(saved.getPixel(5, 5)) > 200 && Color.red(saved.getPixel(5, 5)) < 50);

        // Resuming the detail screen reads the contact again, so it shows the saved values.
        detail.pause().resume();
        View shown = detail.get().getWindow().getDecorView();
        waitFor(() -> find(shown, "Anna Berg") != null);
        for (String text : new String[]{"Acme Corp", "Director", "555-0123", "HOME", "anna@berg.example", "berg.example", "2 Oak Ave\nShelbyville", "Call Anna"}) {
            assertNotNull(text, find(shown, text));
        }
        assertNull(find(shown, "555-0199"));
    }

    @Test
    public void editPhotoWaitsForTheCameraAndPhoneRowsKeepOneFormatter() throws Exception {
        fullContact();
        EditContactActivity edit = openEdit(openDetail("Ann Lee").get());
        // Clears the intents left over from opening the detail and edit screens, so the next one
        // read is the camera's.
        shadowOf(edit).clearNextStartedActivities();
        edit.findViewById(R.id.profilePhotoImageView).performClick();
        clickDialogButton("Take a Photo");
        // The permission request shows up as an activity started for a result with this request
        // code.
        assertEquals(747, shadowOf(edit).getNextStartedActivityForResult().requestCode); // the camera permission is asked for
        edit.onRequestPermissionsResult(747, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // With the permission denied, the camera is never started.
        assertNull(shadowOf(edit).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.profilePhotoImageView).performClick();
        clickDialogButton("Take a Photo");
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", solid(Color.BLUE)));
        settle();
        // After the photo result, each phone field must still have exactly one formatter, and
        // other fields none.
        Backend.phoneFormattersOnPhoneFieldsOnly(edit.findViewById(R.id.recyclerView));
    }

    @Test
    public void cancelAfterAChangeAsksAndLoseChangesClosesWithoutWriting() throws Exception {
        long raw = fullContact();
        ContactDetailActivity detail = openDetail("Ann Lee").get();
        EditContactActivity unchanged = openEdit(detail);
        click(unchanged, "Cancel");
        // With nothing changed, Cancel closes the screen without a dialog; this holds only because
        // no dialog has been shown earlier in this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(unchanged.isFinishing());

        EditContactActivity edit = openEdit(detail);
        ((TextView) edit.findViewById(R.id.firstNameEditText)).setText("Anna");
        click(edit, "Cancel");
        // After any change, Cancel asks before throwing the changes away.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Are you sure you want to lose your changes?"));
        clickDialogButton("Lose Changes");
        assertTrue(edit.isFinishing());
        // Losing the changes writes nothing, so the provider still has the old name.
        assertEquals("Ann Lee", displayName(contactId(raw)));
    }

    @Test
    public void deleteContactRemovesItEverywhereAndClosesEditAndDetail() throws Exception {
        String id = contactId(fullContact());
        contact("Bob", "Stone");
        ActivityController<ContactDetailActivity> detail = openDetail("Ann Lee");
        // Stops the main screen, as when the detail and edit screens cover it.
        mainScreen.pause().stop();
        EditContactActivity edit = openEdit(detail.get());
        clickRow(edit, "Delete Contact");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Are you sure you want to delete this contact?"));
        clickDialogButton("Delete");
        assertTrue(edit.isFinishing());
        assertNull(displayName(id));
        // Every data row of the contact is gone as well, not only the aggregated contact.
        assertEquals(0, resolver.query(Data.CONTENT_URI, null, "contact_id = ?", new String[]{id}, null).getCount());

        detail.pause().resume();
        // Once resumed, the detail screen finishes on its own, since its contact no longer exists.
        assertTrue(detail.get().isFinishing());
        mainScreen.restart().resume();
        // Restarting the main screen reloads the list, so only Bob is left.
        waitFor(() -> shownNames(mainScreen.get()).equals(asList("Bob Stone")));
    }

    @Test
    public void mainActivityWithAContactExtraOpensItsDetail() throws Exception {
        String id = contactId(fullContact());
        Intent intent = new Intent(app, MainActivity.class).putExtra("contact", id);
        // With a "contact" extra, MainActivity starts the detail screen for that id on its own.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, next).setup().get();
        waitFor(() -> find(detail.getWindow().getDecorView(), "Ann Lee") != null);
        assertNotNull(find(detail.getWindow().getDecorView(), "555-0100"));
    }

    // ---- helpers ----

    /** Inserts a phone's own contact (raw contact and name row); returns the raw contact id. */
    private long contact(String given, String family) {
        ContentValues values = new ContentValues();
        // Stored under the phone's own account, so it is an ordinary contact rather than one the
        // app made.
        values.put(RawContacts.ACCOUNT_TYPE, "com.google");
        values.put(RawContacts.ACCOUNT_NAME, "owner@example.com");
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        row(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family);
        return raw;
    }

    /** Inserts a data row of the raw contact from column/value pairs. */
    private void row(long raw, String mimeType, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, mimeType);
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof byte[]) values.put((String) pairs[i], (byte[]) value);
            else if (value instanceof Long) values.put((String) pairs[i], (Long) value);
            else if (value instanceof Integer) values.put((String) pairs[i], (Integer) value);
            else values.put((String) pairs[i], String.valueOf(value));
        }
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** Ann Lee of Acme with two phones, an email, a website, a note and a red photo. */
    private long fullContact() {
        long raw = contact("Ann", "Lee");
        row(raw, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme", Organization.TITLE, "Engineer");
        row(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0100", Phone.LABEL, "Mobile", Phone.TYPE, Phone.TYPE_MOBILE);
        row(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0199", Phone.LABEL, "Work", Phone.TYPE, Phone.TYPE_WORK);
        row(raw, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@acme.example", Email.LABEL, "Work");
        row(raw, Website.CONTENT_ITEM_TYPE, Website.URL, "acme.example", Website.LABEL, "Homepage");
        row(raw, Note.CONTENT_ITEM_TYPE, Note.NOTE, "Old note");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The photo is stored as PNG bytes, lossless, so the detail screen can read pure red back
        // from it.
        solid(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, png);
        row(raw, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, png.toByteArray());
        // Granted last, so tests calling fullContact need no grant of their own.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        return raw;
    }

    private static Bitmap solid(int color) {
        // 40 by 40 pixels, so the (5, 5) samples fall inside the image.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The contacts tab, its row showing name tapped, and the detail screen that starts. */
    private ActivityController<ContactDetailActivity> openDetail(String name) throws Exception {
        MainActivity main = openContactsTab();
        // The contacts load asynchronously, so this waits until the row is shown before clicking
        // it.
        waitFor(() -> shownNames(main).contains(name));
        clickRow(main, name);
        // Clicking the row starts the detail screen; Robolectric only records the intent, which is
        // then built by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<ContactDetailActivity> detail = Robolectric.buildActivity(ContactDetailActivity.class, next).setup();
        // The detail screen also loads in the background, and its name shows once that load is
        // done.
        waitFor(() -> find(detail.get().getWindow().getDecorView(), name) != null);
        return detail;
    }

    private EditContactActivity openEdit(ContactDetailActivity detail) throws Exception {
        click(detail, "Edit");
        Intent next = shadowOf(detail).getNextStartedActivity();
        // The edit screen is built from the intent the detail screen started, so it gets the same
        // contact.
        EditContactActivity edit = Robolectric.buildActivity(EditContactActivity.class, next).setup().get();
        settle();
        return edit;
    }

    /** Clicks the list row (the clickable view) holding the text. */
    private static void clickRow(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Taps the label of the edit row holding field, then the label in the picker. */
    private static void pickLabel(EditContactActivity edit, View field, String label) {
        View row = field;
        while (row.findViewById(R.id.labelSection) == null) row = (View) row.getParent();
        row.findViewById(R.id.labelSection).performClick();
        // The picker opens inside the activity, not in a dialog, and its choice applies to the
        // tapped row.
        find(edit.findViewById(R.id.pickerView), label).performClick();
        settle();
    }

    private static void clickDialogButton(String text) {
        // Works only while the dialog just shown is the latest one.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), text).performClick();
        settle();
    }

    private static TextView byHint(View root, String hint) {
        // Unlike find, this checks hints and searches invisible views too.
        if (root instanceof TextView && hint.equals(String.valueOf(((TextView) root).getHint()))) return (TextView) root;
        if (!(root instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            TextView found = byHint(((android.view.ViewGroup) root).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    private String displayName(String contactId) {
        try (Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, "_id = ?", new String[]{contactId}, null)) {
            // Null when the contact no longer exists, as after it has been deleted.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) : null;
        }
    }

    private String contactId(long raw) {
        try (Cursor c = resolver.query(RawContacts.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(raw)}, null)) {
            c.moveToFirst();
            // The raw contact's aggregated contact id, as used by the screens and the photo URI.
            return c.getString(c.getColumnIndex(RawContacts.CONTACT_ID));
        }
    }

    /** The raw contact's rows of a mimetype, each as its columns joined with "|". */
    private List<String> rows(long raw, String mimeType, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(Data.CONTENT_URI, columns, "raw_contact_id = ? AND mimetype = ?", new String[]{String.valueOf(raw), mimeType}, null)) {
            while (c.moveToNext()) {
                List<String> values = new ArrayList<>();
                // Columns are read in the order asked for, so a phone row with NUMBER and LABEL
                // gives "555-0123|HOME".
                for (int i = 0; i < columns.length; i++) values.add(c.getString(i));
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }

    private MainActivity openContactsTab() throws Exception {
        // A new MainActivity each time; the controller is kept for later pauses and restarts.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        click(mainScreen.get(), "Contacts");
        settle();
        return mainScreen.get();
    }

    private static View contactsView(MainActivity main) {
        // The current pager fragment is a ContactListFragment only after the Contacts tab has been
        // selected.
        return ((ContactListFragment) main.getFragmentAdapter().getCurrentFragment()).getView();
    }

    private static RecyclerView list(MainActivity main) {
        return contactsView(main).findViewById(R.id.recyclerView);
    }

    private static List<String> shownNames(MainActivity main) {
        // Only laid-out children are read, not every adapter item.
        RecyclerView list = list(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
        }
        return names;
    }

    private static int fabIcon(MainActivity main) {
        // The resource id the FAB's drawable was created from tells which icon is shown.
        return shadowOf(((android.widget.ImageView) main.findViewById(R.id.tappFAB)).getDrawable()).getCreatedFromResId();
    }

    private static void settle() {
        // Runs only what is already queued on the main looper; unlike waitFor, it does not wait
        // for background threads.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
