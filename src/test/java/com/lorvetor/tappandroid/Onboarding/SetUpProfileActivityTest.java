/*
 * Covers the two-step profile set-up screen: the first step edits contact fields and checks the
 * required ones, and the second lists social services and creates the account. Each test starts
 * from a newly signed-up user, either through open(), which waits until the screen has account
 * data with a server id, or by saving account data first so the screen prefills from it. Saved
 * results are read back with fresh server queries rather than from the in-memory objects, and a
 * finished set-up hands over to MainActivity.
 */
package com.lorvetor.tappandroid.Onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.lorvetor.tappandroid.AppTest;
import com.lorvetor.tappandroid.Backend;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.MainActivity;
import com.lorvetor.tappandroid.R;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A very tall screen, so the field rows fit on screen together and can be found by their labels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SetUpProfileActivityTest extends AppTest {

    /** Opens the set-up screen for a newly signed-up user and waits for its account data. */
    private SetUpProfileActivity open() throws Exception {
        Backend.signUp(Backend.newEmail());
        SetUpProfileActivity activity = Robolectric.buildActivity(SetUpProfileActivity.class).setup().get();
        // Tests that save or query the account data by object id need that id first, so the wait
        // covers both the object and its id being set.
        Backend.waitFor(() -> user().getAccountData() != null && user().getAccountData().getObjectId() != null);
        return activity;
    }

    private static User user() {
        return (User) ParseUser.getCurrentUser();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fieldsComeFromAccountDataContinueChecksRequiredOnesAndBackReturns() throws Exception {
        AccountData data = Backend.accountData(Backend.signUp(Backend.newEmail()));
        data.setOrganizationName("Acme");
        data.setProfessionalEmailAddress("ann@acme.test");
        data.save();
        SetUpProfileActivity activity = Robolectric.buildActivity(SetUpProfileActivity.class).setup().get();
        // Waiting on the Company text proves the saved account data reached the form before the
        // other prefilled field is read.
        Backend.waitFor(() -> Backend.field(activity, "Company").getText().toString().equals("Acme"));
        assertEquals("ann@acme.test", Backend.field(activity, "Work Email").getText().toString());

        // Each Continue is refused with a toast for the first empty required field, in the order
        // first name, last name, personal phone, and the title stays on the first step.
        Backend.click(activity, "Continue");
        assertEquals("Please enter your first name.", ShadowToast.getTextOfLatestToast());
        Backend.field(activity, "First Name*").setText("Ann");
        Backend.click(activity, "Continue");
        assertEquals("Please enter your last name.", ShadowToast.getTextOfLatestToast());
        Backend.field(activity, "Last Name*").setText("Lee");
        Backend.click(activity, "Continue");
        assertEquals("Please enter a phone number.", ShadowToast.getTextOfLatestToast());
        assertEquals("Set Up Account", text(activity, R.id.titleTextView));

        Backend.field(activity, "Personal Phone*").setText("5551234567");
        Backend.click(activity, "Continue");
        // The step change runs on the main looper, so the looper is idled before the new title is
        // read.
        idle();
        assertEquals("Connect Accounts", text(activity, R.id.titleTextView));
        assertEquals("Create Account", text(activity, R.id.continueButton));
        RecyclerView social = activity.findViewById(R.id.socialRecyclerView);
        // On the second step the field list is hidden with INVISIBLE rather than removed, and
        // after Back it returns with its entries kept.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recyclerView).getVisibility());
        for (String service : new String[] {"Facebook", "Instagram", "LinkedIn", "Twitter", "Snapchat"}) {
            // Two getParent calls climb from the service label to its row, so the row's own button
            // can be read.
            View row = (View) Backend.find(social, service).getParent().getParent();
            assertEquals("Log In", ((TextView) row.findViewById(R.id.button)).getText().toString());
        }

        activity.onBackPressed();
        idle();
        assertEquals("Set Up Account", text(activity, R.id.titleTextView));
        assertEquals("Continue", text(activity, R.id.continueButton));
        assertEquals("Ann", Backend.field(activity, "First Name*").getText().toString());
    }

    @Test
    public void createAccountSavesTheProfileAndOpensMainWithTheName() throws Exception {
        SetUpProfileActivity activity = open();
        String[][] entries = {{"First Name*", "Ann"}, {"Last Name*", "Lee"}, {"Personal Phone*", "5551234567"},
                {"Personal Email", "ann@home.test"}, {"Company", "Acme"}, {"Job Title", "Engineer"},
                {"Work Phone", "5559876543"}, {"Work Email", "ann@acme.test"}};
        // Each field's text is recorded after setText because phone fields may reformat the
        // digits, and the saved values must match the displayed text rather than the raw input.
        String[] shown = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            Backend.field(activity, entries[i][0]).setText(entries[i][1]);
            shown[i] = Backend.field(activity, entries[i][0]).getText().toString();
        }
        Backend.click(activity, "Continue");
        idle();
        Backend.click(activity, "Create Account");
        ShadowActivity shadow = shadowOf(activity);
        // Create Account saves before starting MainActivity, so the test polls for the started
        // intent instead of idling for a fixed time.
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        assertTrue(ParseQuery.getQuery(User.class).get(user().getObjectId()).getBoolean("filledInProfile"));
        AccountData saved = ParseQuery.getQuery(AccountData.class).get(user().getAccountData().getObjectId());
        String[] columns = {"givenName", "familyName", "personalPhoneNumber", "personalEmailAddress",
                "organizationName", "jobTitle", "professionalPhoneNumber", "professionalEmailAddress"};
        for (int i = 0; i < columns.length; i++) assertEquals(shown[i], saved.getString(columns[i]));
        // Key lists are compared as sets because only membership is required; every filled
        // optional field lands in both its group's keys and its shown keys.
        Set<Object> personal = new HashSet<>(Arrays.asList("personalEmailAddress", "personalPhoneNumber"));
        Set<Object> professional = new HashSet<>(Arrays.asList("organizationName", "jobTitle",
                "professionalEmailAddress", "professionalPhoneNumber"));
        assertEquals(personal, new HashSet<>(saved.getList("personalKeys")));
        assertEquals(personal, new HashSet<>(saved.getList("shownPersonalKeys")));
        assertEquals(professional, new HashSet<>(saved.getList("professionalKeys")));
        assertEquals(professional, new HashSet<>(saved.getList("shownProfessionalKeys")));

        // MainActivity is built from the exact intent the set-up screen started, and its header
        // shows the given and family names joined by a space.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Backend.waitFor(() -> text(main, R.id.userNameTextView).equals("Ann Lee"));
    }

    /**
     * Uses a shorter screen than the class default, so scrolling 30 steps of 100 pixels down and
     * then back moves rows off screen and makes the list rebind them.
     */
    @Test
    @Config(qualifiers = "h500dp")
    public void scrolledRowsFormatOnlyPhoneNumbers() throws Exception {
        RecyclerView list = open().findViewById(R.id.recyclerView);
        for (int step : new int[] {100, -100}) {
            for (int i = 0; i < 30; i++) {
                list.scrollBy(0, step);
                idle();
            }
            // This runs once after scrolling down and again after scrolling back up, so a
            // formatter left on a rebound row shows up whichever way the list moved.
            Backend.phoneFormattersOnPhoneFieldsOnly(list);
        }
    }

    /**
     * NATIVE graphics give real bitmaps, so scaling, compressing and decoding produce the actual
     * pixel sizes asserted below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takeAPhotoShowsItResizedAndSavesItWithTheProfile() throws Exception {
        SetUpProfileActivity activity = open();
        Backend.click(activity, "Set Profile Photo");
        Backend.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Take a Photo").performClick();
        idle();
        assertEquals(747, shadowOf(activity).getNextStartedActivityForResult().requestCode); // the camera permission is asked for
        // A denied camera permission must start nothing, and the second attempt runs only after
        // the permission is granted.
        activity.onRequestPermissionsResult(747, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Backend.click(activity, "Set Profile Photo");
        Backend.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Take a Photo").performClick();
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap shot = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        idle();

        TextView label = Backend.find(activity.getWindow().getDecorView(), "Change Profile Photo");
        Bitmap shownImage = ((BitmapDrawable) ((ImageView) ((View) label.getParent())
                .findViewById(R.id.profilePhotoImageView)).getDrawable()).getBitmap();
        // The 500 by 400 camera shot is expected at 250 by 200, which is half of each side with
        // the aspect ratio kept.
        assertEquals(250, shownImage.getWidth());
        assertEquals(200, shownImage.getHeight());
        String id = user().getAccountData().getObjectId();
        Backend.waitFor(() -> {
            try {
                return ParseQuery.getQuery(AccountData.class).get(id).getParseFile("profileImage") != null;
            } catch (Exception e) {
                // Checked exceptions from the query cannot leave the lambda, so they are rethrown
                // as AssertionError and fail the test.
                throw new AssertionError(e);
            }
        });
        // The stored file is decoded back to check that the saved image has the same 250 by 200
        // size, not the size of the original shot.
        byte[] bytes = ParseQuery.getQuery(AccountData.class).get(id).getParseFile("profileImage").getData();
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(250, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }
}
