package com.lorvetor.tappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.support.v7.widget.SearchView;
import android.view.View;
import com.lorvetor.tappandroid.DataObjects.Invitation;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.Managers.ContactsManager;
import com.lorvetor.tappandroid.Managers.ContactsManagerKt;
import com.lorvetor.tappandroid.Managers.TappManager;
import com.parse.ParseQuery;
import java.util.ArrayList;
import java.util.Random;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stub.contacts.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest extends AppTest {

    @Before
    public void phoneWithContacts() {
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
        // ContactsManager and TappManager are process-wide; an earlier test's contacts and fix stay there.
        ContactsManager.INSTANCE.setContacts(new ArrayList<>());
    }

    @After
    public void forgetLocation() {
        // The first test simulates a fix that TappManager keeps, so it is cleared here to keep it
        // from reaching later tests.
        TappManager.INSTANCE.setLastLocation(null);
        TappManager.INSTANCE.setLastLocationDate(null);
    }

    /** A phone number no earlier run has used, as a person types it: "(2xx) xxx-xxxx". */
    public static String newNumber() {
        // nextInt gives 0 to 999999999, padded to nine digits after a leading 2, for ten digits in
        // all; for example 1234567 becomes "2001234567" and then "(200) 123-4567".
        String d = String.format("2%09d", new Random().nextInt(1000000000));
        return "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6);
    }

    /** Puts a contact into the phone's contacts: a name, a mobile number and a Tapp row when given. */
    static void addPhoneContact(String given, String family, String number, String tappId) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each call inserts a fresh raw contact, so calling twice with the same name makes two
        // separate contacts.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, raw);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        resolver.insert(Data.CONTENT_URI, name);
        // A null number writes no phone row, which is how a contact with no number is made.
        if (number != null) {
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, raw);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, phone);
        }
        // A row with the app's own MIME type and a Tapp id in DATA1 marks the contact as already
        // on Tapp, and the first test expects such contacts to be left out of the list.
        if (tappId != null) {
            ContentValues tapp = new ContentValues();
            tapp.put(Data.RAW_CONTACT_ID, raw);
            tapp.put(Data.MIMETYPE, ContactsManagerKt.getTAPP_MIME());
            tapp.put(Data.DATA1, tappId);
            resolver.insert(Data.CONTENT_URI, tapp);
        }
    }

    @Test
    public void sendSavesTheInvitationAndTextsTheSelectedNumber() throws Exception {
        User user = Backend.signUp(Backend.newEmail());
        Backend.fillProfile(user, "Ada", "Lovelace");
        String ann = newNumber();
        // Ann and Bob have a number and no Tapp row, so they should be listed; Anna has a Tapp row
        // and Andy has no number, so both should be left out.
        addPhoneContact("Ann", "Smith", ann, null);
        addPhoneContact("Anna", "Jones", newNumber(), "someTappUser");
        addPhoneContact("Andy", "Brown", null, null);
        addPhoneContact("Bob", "Stone", newNumber(), null);

        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.5);
        here.setLongitude(-73.5);
        // The simulated fix is what the saved Invitation's location is checked against at the end:
        // 40.5, -73.5.
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(here);
        main.findViewById(R.id.shareButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), next.getComponent().getClassName());
        mainScreen.pause().stop();

        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, next).setup().get();
        View root = invite.getWindow().getDecorView();
        // Waiting until getDataToShare is also non-empty means the profile data to send is loaded
        // before anything is clicked.
        Backend.waitFor(() -> Backend.find(root, "Ann Smith") != null && !invite.getDataToShare().isEmpty());
        assertNotNull(Backend.find(root, "Bob Stone"));
        assertNull(Backend.find(root, "Anna Jones"));
        assertNull(Backend.find(root, "Andy Brown"));

        ((SearchView) invite.findViewById(R.id.searchView)).setQuery("ann", false);
        Backend.waitFor(() -> Backend.find(root, "Bob Stone") == null);
        assertNotNull(Backend.find(root, "Ann Smith"));

        View send = invite.findViewById(R.id.sendFAB);
        // The send button stays invisible until at least one contact is selected.
        assertEquals(View.INVISIBLE, send.getVisibility());
        ((View) Backend.find(root, "Ann Smith").getParent()).performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // Sending finishes asynchronously, so the test waits with peek, which does not consume the
        // intent, and then takes it with getNextStartedActivity.
        Backend.waitFor(() -> shadowOf(invite).peekNextStartedActivity() != null);
        Intent sms = shadowOf(invite).getNextStartedActivity();
        // Both the smsto URI and the saved invites use the number's digits only; for example
        // "(234) 567-8901" becomes "2345678901".
        String digits = ann.replaceAll("[^0-9]", "");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + digits, sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Tapp"));
        assertTrue(invite.isFinishing());

        Invitation saved = ParseQuery.getQuery(Invitation.class).whereEqualTo("user", user).getFirst();
        assertEquals("[\"" + digits + "\"]", saved.getInvites().toString());
        JSONObject shared = saved.getProfileData();
        assertEquals("Ada Lovelace", shared.getString("fullName"));
        // The phone number and email are not set in this test; they are expected from the profile
        // filled for Ada Lovelace, and jobTitle must not be among the shared fields.
        assertEquals("(808) 555-0131", shared.getString("personalPhoneNumber"));
        assertEquals("work.ada@lovelace.example.com", shared.getString("professionalEmailAddress"));
        assertFalse(shared.has("jobTitle"));
        assertEquals(40.5, saved.getLocation().getLatitude(), 1e-9);
        assertEquals(-73.5, saved.getLocation().getLongitude(), 1e-9);
    }

    @Test
    public void anInvitationTheServerRefusesIsReportedAndNothingIsSent() throws Exception {
        User user = Backend.signUp(Backend.newEmail());
        Backend.fillProfile(user, "Ada", "Lovelace");
        addPhoneContact("Ann", "Smith", newNumber(), null);
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        View root = invite.getWindow().getDecorView();
        Backend.waitFor(() -> Backend.find(root, "Ann Smith") != null && !invite.getDataToShare().isEmpty());
        // Logging out through the backend invalidates the session token the app still holds, so
        // the next save fails on the server.
        Backend.rest("POST", "logout", user.getSessionToken(), null); // signed out on another phone
        ((View) Backend.find(root, "Ann Smith").getParent()).performClick();
        invite.findViewById(R.id.sendFAB).performClick();
        // The failure is reported asynchronously through a toast, so the test waits for one to
        // appear.
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem sending the invite"));
        // No SMS intent is started after a failed save, and the activity stays open so the user
        // can try again.
        assertNull(shadowOf(invite).getNextStartedActivity());
        assertFalse(invite.isFinishing());
    }
}
