package com.lorvetor.tappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.TextView;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.DataObjects.Match;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.Managers.Contact;
import com.lorvetor.tappandroid.Managers.ContactsManager;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.TwitterStandIn;
import java.util.HashMap;
import java.util.concurrent.ThreadLocalRandom;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stub.contacts.ContactsProviderStandIn;

/** The social section of the contact detail screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ContactSocialSectionTest extends AppTest {
    /**
     * A random Twitter user id for the signed-in account, so ids never carry over from another
     * run; 1 is the lowest value, which keeps the id positive.
     */
    private final long me = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    /**
     * Grace's Twitter user id, written into her contact row and into the Match profile.
     */
    private final long grace = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);

    @Before
    public void connectedUser() throws Exception {
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Auto-follows start off; only the last test expects a follow that nobody clicked.
        ContactsManager.INSTANCE.setShouldDoAutoFollows(false);
        TwitterStandIn.reset();
        TwitterSession session = new TwitterSession(new TwitterAuthToken("tok", "sec"), me, "ada");
        TwitterStandIn.registerAccount(session);
        TwitterStandIn.addUser(grace, "grace");
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
    }

    @After
    public void forgetTwitter() {
        TwitterStandIn.reset();
        ContactsManager.INSTANCE.setShouldDoAutoFollows(false);
    }

    /** Signs up a user connected to Twitter, LinkedIn and Snapchat. */
    private static User signUpConnected() throws Exception {
        User user = Backend.signUp(Backend.newEmail());
        // The screen name, LinkedIn id and Snapchat username are the signed-in user's own
        // accounts.
        AccountData data = new AccountData();
        data.setTwitterScreenName("ada");
        data.setLinkedInID("li-ada");
        data.setSnapchatUsername("adasnap");
        data.setUser(user);
        user.setAccountData(data);
        // Saving the user also saves the new AccountData it points to.
        user.save();
        return user;
    }

    /** Adds Grace Hopper with her Twitter, LinkedIn and Snapchat rows to the phone's contacts. */
    private String insertGrace() {
        // Grace goes in under the account type "Tapp", not under the phone's own account.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, "Tapp");
        values.put(RawContacts.ACCOUNT_NAME, "Tapp");
        // The insert returns the raw contact's URI, and its last segment is the new raw contact
        // id.
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        // Each row is {mimetype, data1, data2, data3}. Twitter holds its user id and screen name;
        // LinkedIn holds its id, the name shown and the profile URL; Snapchat holds only the
        // username in data2.
        String[][] rows = {
                {StructuredName.CONTENT_ITEM_TYPE, null, "Grace", "Hopper"},
                {"com.lorvetor.tapp/twitter", Long.toString(grace), "grace", null},
                {"com.lorvetor.tapp/linkedin", "li-grace", "Grace Hopper", "https://www.linkedin.com/in/grace"},
                {"com.lorvetor.tapp/snapchat", null, "gracesnap", null}};
        // The same ContentValues is reused, so it is cleared first to drop the previous row's
        // columns.
        for (String[] row : rows) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, raw);
            values.put(Data.MIMETYPE, row[0]);
            values.put("data1", row[1]);
            values.put("data2", row[2]);
            values.put("data3", row[3]);
            resolver.insert(Data.CONTENT_URI, values);
        }
        // The detail screen takes an aggregated contact id, so the raw contact's CONTACT_ID is
        // read back.
        try (Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts.CONTACT_ID},
                RawContacts._ID + " = ?", new String[] {Long.toString(raw)}, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private static ContactDetailActivity open(String contactId) {
        // Only the id is set, so the screen has to load everything else from the provider.
        Contact contact = new Contact();
        contact.setId(contactId);
        ContactsManager.INSTANCE.setDisplayingContact(contact);
        // The activity is built without extras, so the contact to show reaches it only through
        // ContactsManager's displaying contact.
        return Robolectric.buildActivity(ContactDetailActivity.class).setup().get();
    }

    private static View row(Activity activity, String title) {
        TextView titleView = Backend.find(activity.getWindow().getDecorView(), title);
        // The title's grandparent is the whole row, which holds the subtitle and the button.
        return titleView == null ? null : (View) titleView.getParent().getParent();
    }

    private static String text(Activity activity, String title, int id) {
        View row = row(activity, title);
        // Returns "" while the row is not shown yet, so waitFor keeps polling instead of failing.
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheAccountsAndFollowsOnTwitter() throws Exception {
        signUpConnected();
        String id = insertGrace();
        ContactDetailActivity activity = open(id);
        // The button reads "Follow" only once the follow state has been looked up, so this also
        // waits for the load.
        Backend.waitFor(() -> text(activity, "Twitter", R.id.button).equals("Follow"));
        assertEquals("@grace", text(activity, "Twitter", R.id.subTitleTextView));
        assertEquals("Grace Hopper", text(activity, "LinkedIn", R.id.subTitleTextView));
        assertEquals("@gracesnap", text(activity, "Snapchat", R.id.subTitleTextView));

        row(activity, "Twitter").findViewById(R.id.button).performClick();
        Backend.waitFor(() -> text(activity, "Twitter", R.id.button).equals("Following"));
        assertTrue(TwitterStandIn.isFollowing(me, grace));

        // A new screen for the same contact has to show "Following" on its own, so the follow
        // state is looked up again rather than kept in the closed screen.
        activity.finish();
        ContactDetailActivity again = open(id);
        Backend.waitFor(() -> text(again, "Twitter", R.id.button).equals("Following"));
    }

    @Test
    public void snapchatAndLinkedInOpenTheProfilesAndRememberIt() throws Exception {
        signUpConnected();
        String id = insertGrace();
        ContactDetailActivity activity = open(id);
        // "Add Friend" is the Snapchat button before its profile has been opened.
        Backend.waitFor(() -> text(activity, "Snapchat", R.id.button).equals("Add Friend"));

        row(activity, "Snapchat").findViewById(R.id.button).performClick();
        // The click starts a VIEW intent for the profile's web address, built from the username in
        // the row.
        Intent snapchat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, snapchat.getAction());
        assertEquals("https://www.snapchat.com/add/gracesnap", snapchat.getDataString());
        // After the profile has been opened, the button turns into "View Account".
        Backend.waitFor(() -> text(activity, "Snapchat", R.id.button).equals("View Account"));

        // LinkedIn's button starts as "Connect", and the click opens the profile URL from data3 of
        // her row.
        assertEquals("Connect", text(activity, "LinkedIn", R.id.button));
        row(activity, "LinkedIn").findViewById(R.id.button).performClick();
        assertEquals("https://www.linkedin.com/in/grace", shadowOf(activity).getNextStartedActivity().getDataString());
        Backend.waitFor(() -> text(activity, "LinkedIn", R.id.button).equals("View Account"));

        activity.finish();
        ContactDetailActivity again = open(id);
        // Both buttons remember the opened profiles after reopening, so the state outlives the
        // activity.
        Backend.waitFor(() -> text(again, "LinkedIn", R.id.button).equals("View Account"));
        assertEquals("View Account", text(again, "Snapchat", R.id.button));
    }

    @Test
    public void theContactATappCreatesIsFollowedAutomatically() throws Exception {
        // The second user is signed up first and then logged out, so signUpConnected makes a new
        // current user who becomes user1 of the Match.
        User other = Backend.signUp(Backend.newEmail());
        ParseUser.logOut();
        User user = signUpConnected();
        Match match = ParseObject.create(Match.class);
        match.put("user1", user);
        match.put("user2", other);
        // user2Profile holds the other side's shared fields, here Grace's name and Twitter id.
        match.put("user2Profile", new JSONObject().put("givenName", "Grace").put("familyName", "Hopper")
                .put("twitterScreenName", "grace").put("twitterID", Long.toString(grace)));
        // TappActivity is given an empty DATA_TO_SHARE map as an extra.
        Intent intent = new Intent().putExtra("DATA_TO_SHARE", new HashMap<String, String>());
        TappActivity tapp = Robolectric.buildActivity(TappActivity.class, intent).create().get();

        // The call creates a phone contact from the Match and finishes the activity once that is
        // done.
        tapp.createContactForMatch(match);
        Backend.waitFor(tapp::isFinishing);
        Intent next;
        // The activity may start others first, so started intents are skipped until one for
        // ContactDetailActivity appears.
        do next = shadowOf(tapp).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(ContactDetailActivity.class.getName()));
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, next).setup().get();
        // Nobody clicks here: the follow comes only from creating the contact for the match.
        Backend.waitFor(() -> text(detail, "Twitter", R.id.button).equals("Following"));
        assertTrue(TwitterStandIn.isFollowing(me, grace));
    }
}
