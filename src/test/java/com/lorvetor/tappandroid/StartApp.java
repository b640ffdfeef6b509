/*
 * Boots the app once and reports the screen it settles on. start seeds the contacts provider,
 * optionally signs in through the server's cloud functions and inserts contacts, then launches
 * MainActivity and keeps building whatever activity the current one started until none is left.
 * After letting pending work finish, it draws the last window to a PNG and walks its visible views
 * to print their texts.
 */
package com.lorvetor.tappandroid;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import stub.contacts.ContactsProviderStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric. The App is created from the manifest, the
 * launcher activity (MainActivity) is launched and every activity it hands over to is followed;
 * the last one's window is written to target/start.png and the texts it shows are printed.
 * Run by scripts/start.sh (`mvn test -Dtest=StartApp`), not by the test suite.
 * Optional settings (system properties): start.email and start.password sign that user in first
 * (signing it up when the address is new); start.contacts ("Name|phone;Name|phone") puts those
 * contacts into the phone's contacts provider, grants the contacts permission and opens the
 * contacts tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The provider is registered under the contacts authority first, so the contacts inserted
        // below and any contacts reads by the app reach it.
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
        String email = System.getProperty("start.email", "");
        if (!email.isEmpty()) signIn(email, System.getProperty("start.password", ""));
        String contacts = System.getProperty("start.contacts", "");
        if (!contacts.isEmpty()) {
            for (String contact : contacts.split(";")) {
                // Each entry is split on the pipe: for example, "Ann Lee|555 1234" gives the name
                // "Ann Lee" and the phone "555 1234", and an entry without a pipe gets an empty
                // phone.
                String[] parts = contact.split("\\|");
                insertContact(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
            }
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // The chain stops when nothing more was started or when the started intent names no
        // component, since only an intent naming its component can be turned into an activity
        // class.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        // Index 2 of the main pager is the contacts tab, and it is selected without animation so
        // no scroll has to finish first.
        if (!contacts.isEmpty() && activity instanceof MainActivity) {
            ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        }
        // Fifty rounds of idling, each with a 40 ms real sleep, give about two seconds for
        // background work such as server calls to post its results to the main thread before
        // drawing.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (picture: " + png.getAbsolutePath() + ")");
        printTexts(window);
    }

    private static void signIn(String email, String password) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        String token;
        try {
            // Any ParseException from the login call leads to a signup call with the same email
            // and password; the token from either call is passed to become, which makes that user
            // current.
            token = ParseCloud.callFunction("doEmailLogin", params);
        } catch (ParseException e) {
            token = ParseCloud.callFunction("doEmailSignup", params);
        }
        ParseUser.become(token);
    }

    private static void insertContact(String name, String phone) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "local");
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "local");
        // The raw contact is inserted first because the name and phone rows point at it through
        // RAW_CONTACT_ID.
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
        // The name is split once at the first space: "Ann Marie Lee" gives the given name "Ann"
        // and the family name "Marie Lee", and a single word gets an empty family name.
        String[] names = name.split(" ", 2);
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, names[0]);
        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, names.length > 1 ? names[1] : "");
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        // Without a phone, only the name row exists; otherwise one mobile phone row is added.
        if (phone.isEmpty()) return;
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private static void printTexts(View view) {
        // A view not marked visible is skipped along with its whole subtree, so only the texts of
        // visible views are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
