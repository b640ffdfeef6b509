/*
 * Tests TappActivity under Robolectric: each test signs Ada up, opens the Tapp screen from
 * MainActivity's FAB, gives it a GPS fix at this test's random point and sends one accelerometer
 * reading as the knock. Grace's side is a Tapp saved through REST with the same point and the
 * current time, and the tests then expect the screen to open ContactDetailActivity on the new
 * contact. freshProcess runs around every test to empty the app's singletons and the geocoder
 * shadow's flag. Waiting is done by polling the main looper and the backend, and fixed pauses are
 * used only where the test checks that nothing happens.
 */
package com.lorvetor.tappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.DataObjects.Relationship;
import com.lorvetor.tappandroid.DataObjects.Tapp;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.Managers.ContactsManager;
import com.lorvetor.tappandroid.Managers.TappManager;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import stub.contacts.ContactsProviderStandIn;

/**
 * Sharing a profile by tapping phones. This phone's user is Ada; the other phone's user is Grace,
 * whose Tapp the test saves through the REST API at the same moment and place. Each test taps at
 * its own random place, so no Tapp of another run lies close by.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = TappActivityTest.PlaceGeocoder.class)
public class TappActivityTest extends AppTest {
    /**
     * The status the screen shows once it has a fix; openReadyTappScreen waits for it, and the
     * no-match test checks it is still shown afterwards.
     */
    private static final String READY = "Tap another user's phone to share.";
    /**
     * Latitude in [20, 60) and longitude in [-150, -90), drawn once per test instance and used
     * both for Ada's simulated fix and for Grace's Tapp, so the two meet; nextDouble 0.5 gives 40
     * and -120.
     */
    private final double lat = 20 + new Random().nextDouble() * 40;
    private final double lng = -150 + new Random().nextDouble() * 60;
    /**
     * Grace's fields under the keys the shared profile uses; they go out both as her Tapp's
     * profileData and as the DATA_TO_SHARE of her own TappActivity.
     */
    private final HashMap<String, String> grace = new HashMap<>();
    private Application app;
    private User ada;
    private AccountData adasProfile;
    /**
     * Kept so the first test can take the screen through pause, stop and destroy.
     */
    private ActivityController<TappActivity> tappScreen;

    /** The app's singletons outlive a Robolectric test; a new process starts with them empty. */
    @Before
    @After
    public void freshProcess() {
        // Stopped first, then the last fix and its time are cleared, so a new screen has no
        // location until the test simulates one, as in a new process.
        TappManager.INSTANCE.stop();
        TappManager.INSTANCE.setLastLocation(null);
        TappManager.INSTANCE.setLastLocationDate(null);
        // Cleared so no AlarmManager from an earlier test's Application is kept.
        ContactsManager.INSTANCE.setAlarmManager(null);
        // Back to answering Honolulu; the place test switches noMatch on.
        PlaceGeocoder.noMatch = false;
    }

    /**
     * Makes the phone Ada's: permissions, contacts provider and accelerometer that the screens
     * use, then a signed-up account with a filled profile.
     */
    @Before
    public void signedInPhoneWithProfile() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the screens' permission checks pass without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registers the in-memory contacts provider under the contacts authority, so the contacts
        // the app writes and reads live there.
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
        // Added so getDefaultSensor(TYPE_ACCELEROMETER), used by the screen and by knock, finds a
        // sensor.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ada = Backend.signUp(Backend.newEmail());
        // The later assertions depend on this profile holding Lovelace Ltd, Engineer, (808)
        // 555-0104 and the work address.
        adasProfile = Backend.fillProfile(ada, "Ada", "Lovelace");
        grace.put("givenName", "Grace");
        grace.put("familyName", "Hopper");
        grace.put("fullName", "Grace Hopper");
        grace.put("organizationName", "Hopper Ltd");
        grace.put("jobTitle", "Admiral");
        grace.put("professionalPhoneNumber", "(808) 555-0177");
        grace.put("professionalEmailAddress", "grace@hopper.example.com");
        grace.put("twitterScreenName", "grace");
        grace.put("twitterID", "42");
    }

    /** Idles the main looper, moving its clock on (delayed posts, animations), until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        Backend.waitFor(() -> {
            // Each check moves the looper clock 100 ms, so delayed posts such as the screen's
            // polling fall due while backend work goes on in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static String message(TappActivity screen) {
        // The screen's status line, which tells the loading and ready states apart.
        return ((TextView) screen.findViewById(R.id.messageTextView)).getText().toString();
    }

    /** The FAB on the professional tab opens the Tapp screen; it waits for a location fix here, then is ready. */
    private TappActivity openReadyTappScreen() throws Exception {
        // setup() takes MainActivity through create, start and resume, so the FAB exists and can
        // be clicked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tappFAB).performClick();
        // Robolectric does not launch the started activity; the intent is taken from the shadow
        // and checked, and main is paused as if it had been left.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        assertEquals(TappActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("PROFESSIONAL", false));
        // The organization in the share shows that the professional fields were sent.
        assertEquals("Lovelace Ltd", ((java.util.Map<?, ?>) intent.getSerializableExtra("DATA_TO_SHARE")).get("organizationName"));

        // Built from the same intent, so the screen gets PROFESSIONAL and DATA_TO_SHARE exactly as
        // the FAB set them.
        tappScreen = Robolectric.buildActivity(TappActivity.class, intent).setup();
        TappActivity screen = tappScreen.get();
        assertEquals("Please wait just a moment as we load the Tapping experience.", message(screen));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // Handed through the shadow LocationManager to the listeners the screen registered; once
        // it gets the fix the screen shows READY.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitUntil(() -> READY.equals(message(screen)));
        return screen;
    }

    private static void knock(TappActivity screen) {
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        // One reading sent straight to the registered listeners; its z value of 19.6 has to count
        // as a knock for the tests to go on.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, 0f, 19.6f}).setTimestamp(System.nanoTime()).build());
    }

    /** The other phone: Grace's Tapp, saved as Grace through the REST API now and here. */
    private void gracesPhoneTaps(String token, String guid) throws Exception {
        // Grace's user id, read with her token so the Tapp can point at her _User row.
        String id = Backend.rest("GET", "users/me", token, null).getString("objectId");
        // Parse's REST encoding, where pointers, GeoPoints and Dates are objects with __type; the
        // point and the current time match Ada's knock, and the ACL grants read and write to Grace
        // alone.
        JSONObject tapp = new JSONObject()
                .put("user", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", id))
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lng))
                .put("profileData", new JSONObject(grace))
                .put("sessionGuid", guid)
                .put("professional", true)
                .put("tapTime", new JSONObject().put("__type", "Date").put("iso", java.time.Instant.now().toString()))
                .put("ACL", new JSONObject().put(id, new JSONObject().put("read", true).put("write", true)));
        // Saved with Grace's token, not Ada's, as a second phone would save it.
        Backend.rest("POST", "classes/Tapp", token, tapp);
    }

    /** The contact detail screen the Tapp screen opens once it has written the matched contact. */
    private ContactDetailActivity matchedContactScreen(TappActivity screen) throws Exception {
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
        // The Tapp screen has to finish itself once it hands over to the contact.
        assertTrue(screen.isFinishing());
        return Robolectric.buildActivity(ContactDetailActivity.class, next).setup().get();
    }

    private static void waitForTexts(ContactDetailActivity detail, String... texts) throws InterruptedException {
        for (String text : texts) {
            // Each text has to appear before the next one is awaited, and each wait is bounded by
            // Backend.waitFor.
            waitUntil(() -> Backend.find(detail.getWindow().getDecorView(), text) != null);
        }
    }

    @Test
    public void knockWithoutMatchSavesTappAndKeepsWaitingAndBackCloses() throws Exception {
        TappActivity screen = openReadyTappScreen();
        knock(screen);
        // Ada's Tapp reaches the backend in the background, so the query is repeated every 200 ms
        // for up to 20 s; if none arrives, saved.get(0) throws.
        List<Tapp> saved = ParseQuery.getQuery(Tapp.class).whereEqualTo("user", ada).find();
        for (long end = System.currentTimeMillis() + 20000; saved.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(200)) {
            saved = ParseQuery.getQuery(Tapp.class).whereEqualTo("user", ada).find();
        }
        Tapp tapp = saved.get(0);
        // The saved Tapp carries the screen's session, the simulated point to 1e-9 degrees, and
        // only professional fields: the job title but no personal phone.
        assertEquals(screen.getSessionGuid(), tapp.getSessionGuid());
        assertEquals(lat, tapp.getLocation().getLatitude(), 1e-9);
        assertEquals(lng, tapp.getLocation().getLongitude(), 1e-9);
        assertEquals("Lovelace Ltd", tapp.getProfileData().getString("organizationName"));
        assertEquals("Engineer", tapp.getProfileData().getString("jobTitle"));
        assertFalse(tapp.getProfileData().has("personalPhoneNumber"));
        assertTrue(tapp.getProfessional());

        // Five seconds of looper time, with real pauses for backend answers, give the screen's
        // polling several rounds; with no match it stays ready and starts nothing.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
        }
        assertEquals(READY, message(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        // Back alone finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        tappScreen.pause().stop().destroy();
        // After destroy the poll task must be off the handler, so no polling outlives the screen.
        assertFalse(screen.getRepeatingTaskHandler().hasCallbacks(screen.getPollTask()));
    }

    @Test
    public void tappedPairEachGetsTheOtherAsContactShowingTheSharedFields() throws Exception {
        // LinkedIn is added to Ada's professional keys, which is why Grace later sees LinkedIn and
        // Ada King.
        adasProfile.setLinkedInID("ada-li");
        adasProfile.setLinkedInFullName("Ada King");
        adasProfile.setLinkedInPublicProfileURL("https://www.linkedin.com/in/ada-king");
        adasProfile.add("professionalKeys", "linkedInID");
        adasProfile.save();
        // Grace's session token, used for her REST save and later to become her.
        String graceToken = Backend.signUpOther(Backend.newEmail());
        Intent graceIntent = new Intent(app, TappActivity.class).putExtra("PROFESSIONAL", true).putExtra("DATA_TO_SHARE", grace);
        // Only built, not set up: it exists now for its session guid, and it runs after the switch
        // to Grace.
        ActivityController<TappActivity> graceScreen = Robolectric.buildActivity(TappActivity.class, graceIntent);

        // Ada's phone.
        TappActivity screen = openReadyTappScreen();
        knock(screen);
        // Grace's Tapp uses her own screen's guid, so her screen can later find the same Match.
        gracesPhoneTaps(graceToken, graceScreen.get().getSessionGuid());
        ContactDetailActivity detail = matchedContactScreen(screen);
        waitForTexts(detail, "Grace Hopper", "Hopper Ltd", "Admiral", "(808) 555-0177", "grace@hopper.example.com", "Twitter", "@grace");
        // The match also schedules a reminder about 24 h out, within a minute of now plus
        // 86,400,000 ms, and its intent names Grace and the new contact's id.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 24 * 3600 * 1000, reminder.getTriggerAtMs(), 60000);
        Intent fired = shadowOf(reminder.operation).getSavedIntent();
        assertTrue(fired.getStringExtra("text").startsWith("Ada, you met Grace "));
        assertEquals(detail.getContact().getId(), fired.getStringExtra("contact"));

        // Grace's phone, with its own contacts, finds the same Match.
        ParseUser.become(graceToken);
        // A second contacts provider stands in for Grace's phone, so the contact her screen writes
        // lands in a fresh store.
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
        ContactDetailActivity graceDetail = matchedContactScreen(graceScreen.setup().get());
        waitForTexts(graceDetail, "Ada Lovelace", "Lovelace Ltd", "Engineer", "(808) 555-0104", "work.ada@lovelace.example.com",
                "LinkedIn", "Ada King");
    }

    @Test
    public void detailOfTappedContactShowsWhereAndWhenYouMet() throws Exception {
        TappActivity screen = openReadyTappScreen();
        knock(screen);
        // Any guid other than Ada's screen's stands for another phone.
        gracesPhoneTaps(Backend.signUpOther(Backend.newEmail()), "other-phone-session");
        ContactDetailActivity detail = matchedContactScreen(screen);
        // The place text comes from PlaceGeocoder, which is then checked to have been asked for
        // the knock point.
        waitForTexts(detail, "YOU MET GRACE AT:", "Honolulu, HI");
        assertEquals(lat, PlaceGeocoder.asked.getLatitude(), 1e-9);
        assertEquals(lng, PlaceGeocoder.asked.getLongitude(), 1e-9);
        Relationship met = ParseQuery.getQuery(Relationship.class).getFirst(); // the only one Ada may read
        Date when = met.getInitialContact();
        // Time and date use the detail screen's locale formats, so the expected text matches
        // whatever locale the test runs in.
        DateFormat time = android.text.format.DateFormat.getTimeFormat(detail);
        DateFormat date = android.text.format.DateFormat.getDateFormat(detail);
        assertNotNull(Backend.find(detail.getWindow().getDecorView(), time.format(when) + " on " + date.format(when)));

        // The second part reopens the same contact with a geocoder that finds nothing and expects
        // no place.
        PlaceGeocoder.asked = null;
        PlaceGeocoder.noMatch = true;
        ContactDetailActivity again = Robolectric.buildActivity(ContactDetailActivity.class, detail.getIntent()).setup().get();
        // asked is set as soon as the request arrives, so the short sleep and idle let the answer
        // reach the main looper before the check.
        waitUntil(() -> PlaceGeocoder.asked != null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Backend.find(again.getWindow().getDecorView(), "Honolulu, HI"));
    }

    /**
     * Stands in for the phone's geocoding service (it needs the network): every point is in Honolulu, HI,
     * or, with noMatch, nowhere, which a geocoder may answer with null.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * volatile because geocoding may run off the main thread while the test polls this field.
         */
        static volatile Location asked;
        static boolean noMatch;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Recorded before answering, even with noMatch, so tests can wait for the request
            // itself.
            asked = new Location("asked");
            asked.setLatitude(latitude);
            asked.setLongitude(longitude);
            if (noMatch) return null;
            // Only locality and admin area are set; the detail screen shows them as "Honolulu,
            // HI".
            Address address = new Address(Locale.US);
            address.setLocality("Honolulu");
            address.setAdminArea("HI");
            return Collections.singletonList(address);
        }
    }
}
