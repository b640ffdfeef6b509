/*
 * Checks the invitation round trip on two simulated phones. An existing user invites a number from
 * AddContactActivity. A new account that then registers that number gets the inviter written into
 * its phone contacts and listed on the Contacts tab. newPhone gives each phone an empty contacts
 * provider and clears ContactsManager's cached list, and phoneContacts reads the names back from
 * that provider. A second test shows that a number nobody invited leaves the contacts empty.
 */
package com.lorvetor.tappandroid.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.lorvetor.tappandroid.AddContactActivity;
import com.lorvetor.tappandroid.AppTest;
import com.lorvetor.tappandroid.Backend;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.InviteActivityTest;
import com.lorvetor.tappandroid.MainActivity;
import com.lorvetor.tappandroid.Onboarding.SetUpProfileActivity;
import com.lorvetor.tappandroid.R;
import com.lorvetor.tappandroid.SettingsActivity;
import com.parse.ParseCloud;
import com.parse.ParseUser;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import stub.contacts.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class InvitationsTest extends AppTest {

    @Before
    public void setUp() {
        newPhone();
        // Both permissions are granted before each test, so the app's contact reads and writes go
        // through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
    }

    /** A phone of its own: an empty contacts provider and no contacts cached by the app. */
    private static void newPhone() {
        // Creating the provider under ContactsContract.AUTHORITY replaces any earlier one, so a
        // previous phone's contacts are gone.
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
        ContactsManager.INSTANCE.setContacts(new ArrayList<>());
    }

    /** The display names of the phone's contacts. */
    private static List<String> phoneContacts() {
        List<String> names = new ArrayList<>();
        // Queries every row of the Contacts table, with projection, selection and sort order left
        // null; try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
        }
        return names;
    }

    @Test
    public void aNewUserWithAnInvitedNumberGetsTheInviterAsAContactOnCreateAccount() throws Exception {
        Backend.fillProfile(Backend.signUp(Backend.newEmail()), "Ada", "Lovelace");
        String number = InviteActivityTest.newNumber();
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.fullNameText)).setText("Bea Newman");
        ((EditText) add.findViewById(R.id.phoneText)).setText(number);
        // Send Invite is clicked only once the activity has data to share.
        Backend.waitFor(() -> !add.getDataToShare().isEmpty());
        Backend.click(add, "Send Invite");
        Backend.waitFor(add::isFinishing);
        shadowOf(add).clearNextStartedActivities(); // its detail screen and the SMS

        ParseUser.logOut();
        // Signing out and resetting the phone gives the invitee no contacts, so the inviter can
        // only appear through the invitation.
        newPhone();
        User invitee = Backend.signUp(Backend.newEmail());
        SetUpProfileActivity setUp = Robolectric.buildActivity(SetUpProfileActivity.class).setup().get();
        Backend.waitFor(() -> invitee.getAccountData() != null && invitee.getAccountData().getObjectId() != null);
        Backend.field(setUp, "First Name*").setText("Bea");
        Backend.field(setUp, "Last Name*").setText("Newman");
        // Keeps only the digits and regroups them 3-3-4 with dots, so "1234567890" becomes
        // "123.456.7890".
        Backend.field(setUp, "Personal Phone*").setText(number.replaceAll("[^0-9]", "").replaceAll("(...)(...)(....)", "$1.$2.$3"));
        Backend.click(setUp, "Continue");
        // A second of looper time lets the Continue step settle before Create Account is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.click(setUp, "Create Account");
        ShadowActivity shadow = shadowOf(setUp);
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The contact write may land after MainActivity is started, so it is polled for
        // separately.
        Backend.waitFor(() -> phoneContacts().contains("Ada Lovelace"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Backend.click(main, "Contacts");
        View root = main.getWindow().getDecorView();
        Backend.waitFor(() -> Backend.find(root, "Ada Lovelace") != null);
        TextView label = ((View) Backend.find(root, "Ada Lovelace").getParent()).findViewById(R.id.tappedTextView);
        // checkForInvitations writes the inviter as a Tapp user (ContactsManager.createContact with the
        // Invitation's user), so the row reads "Tapped on", not "Invited on".
        String today = android.text.format.DateFormat.getDateFormat(main).format(new java.util.Date());
        assertEquals("Tapped on " + today, label.getText().toString());
    }

    @Test
    public void aNumberNobodyInvitedFindsNothingAndWritesNothing() throws Exception {
        AccountData data = Backend.accountData(Backend.signUp(Backend.newEmail()));
        data.setGivenName("Cy");
        data.setFamilyName("Loner");
        data.setPersonalPhoneNumber(InviteActivityTest.newNumber());
        data.save();
        // Calls the same cloud function directly: a fresh number matches no invitation, so the
        // list is empty.
        List<?> found = ParseCloud.callFunction("checkForInvitations",
                Collections.singletonMap("personalPhoneNumber", data.getPersonalPhoneNumber()));
        assertTrue(found.isEmpty());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Backend.waitFor(() -> Backend.field(settings, "First Name*").getText().toString().equals("Cy"));
        Backend.click(settings, "Save");
        Backend.waitFor(settings::isFinishing);
        // Waits three seconds of wall time after saving so that a late contact write would have
        // landed before the empty result is asserted.
        long end = System.currentTimeMillis() + 3000;
        Backend.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(Collections.emptyList(), phoneContacts());
    }
}
