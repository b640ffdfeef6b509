/*
 * Exercises AddContactActivity's invite flow with the Backend helpers. A profile is filled and a
 * name and number are entered; Send Invite is then expected to save an Invitation on the server
 * and send it by SMS. When allowed, it also writes a phone contact and opens that contact's detail
 * screen. Each test starts from the @Before state: a content provider answers the contacts
 * authority, contacts and camera permissions are granted, and ContactsManager's shared contact
 * list is emptied. The other tests each take one path away from success: a refused save, a denied
 * write permission and missing input.
 */
package com.lorvetor.tappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.EditText;
import com.lorvetor.tappandroid.DataObjects.Invitation;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.Managers.Contact;
import com.lorvetor.tappandroid.Managers.ContactsManager;
import com.lorvetor.tappandroid.Managers.ContactsManagerKt;
import com.parse.ParseQuery;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.contacts.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class AddContactActivityTest extends AppTest {

    @Before
    public void phoneWithContacts() {
        // Registering the provider under ContactsContract.AUTHORITY makes the app's contact reads
        // and writes, and the column helper's queries, go to it.
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.CAMERA);
        // ContactsManager.INSTANCE lives for the whole run, so its list is reset to keep contacts
        // from earlier tests out.
        ContactsManager.INSTANCE.setContacts(new ArrayList<>());
    }

    private static void fill(Activity activity, String name, String phone) {
        ((EditText) activity.findViewById(R.id.fullNameText)).setText(name);
        ((EditText) activity.findViewById(R.id.phoneText)).setText(phone);
    }

    /** The column of the contact's first data row of that mimetype, or null. */
    private static String column(String contactId, String mimeType, String column) {
        // Filters the Data table by contact and mimetype; the cursor is closed by
        // try-with-resources, and an empty result gives null rather than an exception.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI, null,
                "contact_id = ? AND mimetype = ?", new String[] {contactId, mimeType}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inviteSavesTheInvitationWithPhotoWritesTheContactAndOpensIt() throws Exception {
        User user = Backend.signUp(Backend.newEmail());
        Backend.fillProfile(user, "Ada", "Lovelace");
        InviteActivity list = Robolectric.buildActivity(InviteActivity.class).setup().get();
        Backend.click(list, "Add Contact");
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), next.getComponent().getClassName());

        AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class, next).setup().get();
        // Clears anything the activity started while being set up, so the later checks see only
        // what the photo picker and Send Invite start.
        shadowOf(activity).clearNextStartedActivities();
        String number = InviteActivityTest.newNumber();
        String digits = number.replaceAll("[^0-9]", "");
        fill(activity, "Grace Brewster Hopper", number);
        ((EditText) activity.findViewById(R.id.countryText)).setText("USA");
        Backend.click(activity, "Upload Profile Photo");
        // Idling the main looper runs whatever the option's click posted, so the camera request
        // has been started when it is read next.
        Backend.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Take a Photo").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera answer carries its bitmap in the "data" extra.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888)));
        // The button's label changes once the photo has been taken in, which is the signal to go
        // on.
        Backend.waitFor(() -> Backend.find(activity.getWindow().getDecorView(), "Change Profile Photo") != null);

        shadowOf(activity).clearNextStartedActivities();
        // Sending waits until getDataToShare has been filled, since the saved invitation is
        // checked for the profile's given name.
        Backend.waitFor(() -> !activity.getDataToShare().isEmpty());
        Backend.click(activity, "Send Invite");
        ShadowActivity shadow = shadowOf(activity);
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent sms = shadow.getNextStartedActivity(); // the latest first
        // The SMS intent comes off the list first and the detail screen second, which means the
        // detail screen was started before the SMS composer.
        assertEquals(ContactDetailActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("smsto:" + ((EditText) activity.findViewById(R.id.phoneText)).getText(), sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Tapp"));
        assertTrue(activity.isFinishing());

        Invitation saved = ParseQuery.getQuery(Invitation.class).whereEqualTo("user", user).getFirst();
        // The number is stored as digits only, so a number written as "(555) 010-2000" is saved as
        // ["5550102000"].
        assertEquals("[\"" + digits + "\"]", saved.getInvites().toString());
        assertEquals("Ada", saved.getProfileData().getString("givenName"));
        assertTrue(saved.getImage().getData().length > 0);

        Contact shown = ContactsManager.INSTANCE.getDisplayingContact();
        assertEquals("Grace Brewster Hopper", shown.getDisplayName());
        assertEquals(saved.getObjectId(), shown.getInvitationId());
        String id = shown.getId();
        // The full name is split at its last space: the words before it become the given name and
        // the last word becomes the family name.
        assertEquals("Grace Brewster", column(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
        assertEquals("Hopper", column(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME));
        assertEquals(digits, column(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        // The invitation's object id is kept in DATA1 of a row with the app's own mimetype, which
        // ties the phone contact back to the server record.
        assertEquals(saved.getObjectId(), column(id, ContactsManagerKt.getTAPP_INVITE_MIME(), Data.DATA1));
        assertNotNull(column(id, Photo.CONTENT_ITEM_TYPE, Data._ID));
    }

    @Test
    public void anInvitationTheServerRefusesIsReportedAndNothingIsSent() throws Exception {
        User user = Backend.signUp(Backend.newEmail());
        Backend.fillProfile(user, "Ada", "Lovelace");
        AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        Backend.waitFor(() -> !activity.getDataToShare().isEmpty());
        // Logging the session out through the REST API ends the app's token, so the server refuses
        // the next save.
        Backend.rest("POST", "logout", user.getSessionToken(), null); // signed out on another phone
        fill(activity, "Grace Hopper", InviteActivityTest.newNumber());
        Backend.click(activity, "Send Invite");
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem sending the invite"));
        // A refused save starts neither the SMS composer nor the detail screen and leaves the
        // activity open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutTheContactsPermissionTheInviteIsSentAndNoContactWritten() throws Exception {
        Backend.fillProfile(Backend.signUp(Backend.newEmail()), "Ada", "Lovelace");
        // Denied after @Before granted it, so only contact writing is blocked while reading
        // contacts and the camera stay allowed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        Backend.waitFor(() -> !activity.getDataToShare().isEmpty());
        fill(activity, "Grace Hopper", InviteActivityTest.newNumber());
        Backend.click(activity, "Send Invite");
        Backend.waitFor(activity::isFinishing);
        // The SMS intent is the only activity started; the second getNextStartedActivity returning
        // null shows no detail screen was opened.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("smsto:"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With the write permission denied, no raw contact exists at all.
        try (Cursor c = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void missingNameOrPhoneShowsItsToastAndSendsNothing() throws Exception {
        User user = Backend.signUp(Backend.newEmail());
        AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        // A name made only of a space counts as empty, while the phone here is well formed.
        fill(activity, " ", "(555) 010-2000");
        Backend.click(activity, "Send Invite");
        // Validation answers at once, so the toast is read with no wait.
        assertEquals("Please enter a full name.", ShadowToast.getTextOfLatestToast());
        // A phone made of a dash has no digits, so it counts as missing even though the field is
        // not empty.
        fill(activity, "Grace Hopper", "-");
        Backend.click(activity, "Send Invite");
        assertEquals("Please enter a phone number.", ShadowToast.getTextOfLatestToast());

        assertNull(shadowOf(activity).getNextStartedActivity());
        // Neither refused attempt saved an invitation for the user.
        assertEquals(0, ParseQuery.getQuery(Invitation.class).whereEqualTo("user", user).count());
    }
}
