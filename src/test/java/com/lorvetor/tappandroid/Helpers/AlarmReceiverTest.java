package com.lorvetor.tappandroid.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import com.lorvetor.tappandroid.AppTest;
import com.lorvetor.tappandroid.Backend;
import com.lorvetor.tappandroid.ContactDetailActivity;
import com.lorvetor.tappandroid.MainActivity;
import com.lorvetor.tappandroid.Managers.Contact;
import com.lorvetor.tappandroid.Managers.ContactsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import stub.contacts.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest extends AppTest {

    @Test
    public void reminderPostsNotificationWhoseIntentOpensTheContact() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The contact inserts and queries below run under these permissions, so they are granted
        // before the provider is touched.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
        Backend.signUp(Backend.newEmail());
        ContentResolver resolver = app.getContentResolver();
        // The raw contact is inserted with no values, and parseId takes its row id from the end of
        // the returned URI; the name is attached next as a separate Data row.
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, raw);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, "Grace");
        name.put(StructuredName.FAMILY_NAME, "Hopper");
        resolver.insert(Data.CONTENT_URI, name);
        String id;
        // The aggregate contact id, not the raw id, is what the reminder carries and what the
        // detail screen is later checked against, so it is looked up from the raw contact row.
        try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID}, RawContacts._ID + "= ?", new String[]{"" + raw}, null)) {
            // Exactly one matching row is assumed; the result of moveToFirst is not checked.
            c.moveToFirst();
            id = c.getString(0);
        }

        // The next-day reminder a tap sets for this contact, fired by the phone's alarm service.
        Contact met = new Contact();
        met.setId(id);
        met.setFirstName("Grace");
        ContactsManager.INSTANCE.setAlarmManager(null); // the app's singletons outlive a Robolectric test
        ContactsManager.INSTANCE.createReminder(met, app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the earliest scheduled alarm sends its PendingIntent as the alarm service would,
        // and that alarm is the one createReminder just set.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The broadcast and the notification it posts are handled on the main looper, so it is
        // idled before the notification manager is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the notification posted with id 0.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Connect with Tapp", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Only the prefix is checked, so any text after the name does not affect the test.
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("You met Grace "));
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        // The last saved intent is the one the PendingIntent launches on top, so that is the one
        // replayed into MainActivity.
        Intent open = opens[opens.length - 1];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, next).setup().get();
        // The detail screen loads the contact asynchronously, so the test polls until the full
        // name appears in its view tree.
        Backend.waitFor(() -> Backend.find(detail.getWindow().getDecorView(), "Grace Hopper") != null);
        assertEquals(id, detail.getContact().getId());
    }
}
