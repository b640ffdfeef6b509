/*
 * Exercises the settings screen as reached from the main screen: editing and saving profile
 * fields, required-field checks, cancelling with and without changes, setting a profile photo and
 * logging out. openSettings saves known account data for a new user, opens MainActivity, follows
 * its Settings hand-over and waits until the form shows the saved first name. The data field keeps
 * the account data's object id so saved() can refetch the server copy, and main is kept so the
 * log-out test can stop and restart the main screen around the log-out.
 */
package com.lorvetor.tappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.Onboarding.LoginActivity;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsActivityTest extends AppTest {
    /**
     * The main screen's controller, kept so its lifecycle can be driven after Settings closes.
     */
    private ActivityController<MainActivity> main;
    /**
     * The account data saved by openSettings; only its object id is used afterwards.
     */
    private AccountData data;

    /** A user whose profile was set up (name and personal phone), on the main screen, opening Settings. */
    private SettingsActivity openSettings() throws Exception {
        data = Backend.accountData(Backend.signUp(Backend.newEmail()));
        data.setGivenName("Ann");
        data.setFamilyName("Lee");
        data.setPersonalPhoneNumber("555-123-4567");
        // Only the personal phone is listed in both personal key lists, matching the one filled
        // personal field.
        data.put("personalKeys", Collections.singletonList("personalPhoneNumber"));
        data.put("shownPersonalKeys", Collections.singletonList("personalPhoneNumber"));
        data.save();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.click(main.get(), "Settings");
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // The form fills in after its data loads, so the first name is polled before any field is
        // read or edited.
        Backend.waitFor(() -> Backend.field(settings, "First Name*").getText().toString().equals("Ann"));
        return settings;
    }

    private AccountData saved() throws Exception {
        return ParseQuery.getQuery(AccountData.class).get(data.getObjectId());
    }

    private static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Backend.find(dialog.getWindow().getDecorView(), text).performClick();
        // Idling runs the dialog's click handling before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fieldsShowSavedValuesAndSaveWritesChangesAndCloses() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals("Lee", Backend.field(settings, "Last Name*").getText().toString());
        assertEquals("555-123-4567", Backend.field(settings, "Personal Phone*").getText().toString());
        assertEquals("", Backend.field(settings, "Company").getText().toString());

        Backend.field(settings, "Last Name*").setText("Lee-Smith");
        Backend.field(settings, "Company").setText("Acme");
        Backend.click(settings, "Save");
        Backend.waitFor(settings::isFinishing);

        AccountData saved = saved();
        assertEquals("Ann", saved.getString("givenName"));
        assertEquals("Lee-Smith", saved.getString("familyName"));
        assertEquals("Acme", saved.getString("organizationName"));
        // Filling Company, which was empty before, adds organizationName to both professional key
        // lists while the personal keys stay as they were.
        assertEquals(Collections.singletonList("organizationName"), saved.getList("professionalKeys"));
        assertEquals(Collections.singletonList("organizationName"), saved.getList("shownProfessionalKeys"));
        assertEquals(Collections.singletonList("personalPhoneNumber"), saved.getList("personalKeys"));
    }

    @Test
    public void saveWithoutARequiredFieldShowsTheMessageAndStays() throws Exception {
        SettingsActivity settings = openSettings();
        Backend.field(settings, "First Name*").setText("");
        Backend.click(settings, "Save");
        assertEquals("Please enter your first name.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // The server copy still has the old first name, which shows that nothing was written.
        assertEquals("Ann", saved().getString("givenName"));
    }

    @Test
    public void cancelWithNothingChangedClosesWithoutAsking() throws Exception {
        SettingsActivity settings = openSettings();
        Backend.click(settings, "Cancel");
        // With no edits, Cancel finishes straight away and no confirmation dialog ever appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void cancelAfterAChangeAsksToLoseChanges() throws Exception {
        SettingsActivity settings = openSettings();
        Backend.field(settings, "Job Title").setText("Engineer");
        Backend.click(settings, "Cancel");
        assertFalse(settings.isFinishing());
        clickInDialog("Lose Changes");
        assertTrue(settings.isFinishing());
        // Lose Changes closes without saving, so the job title typed before Cancel is absent from
        // the server copy.
        assertNull(saved().getString("jobTitle"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chooseFromLibraryShowsThePhotoResizedAndSavesIt() throws Exception {
        SettingsActivity settings = openSettings();
        // Anything the settings screen started while opening is cleared, so only the photo flow's
        // intents are read below.
        shadowOf(settings).clearNextStartedActivities();
        Backend.click(settings, "Set Profile Photo");
        clickInDialog("Take a Photo");
        assertEquals(747, shadowOf(settings).getNextStartedActivityForResult().requestCode); // the camera permission is asked for
        settings.onRequestPermissionsResult(747, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // After the denial nothing is started; unlike the set-up test, the permission is never
        // granted here, and the library is used instead.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        Backend.click(settings, "Set Profile Photo");
        clickInDialog("Choose from Library");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves the picked URI from a PNG encoded in memory, so the
        // screen decodes a real 400 by 800 image.
        shadowOf(settings.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(Looper.getMainLooper()).idle();

        TextView label = Backend.find(settings.getWindow().getDecorView(), "Change Profile Photo");
        Bitmap shown = ((BitmapDrawable) ((ImageView) ((View) label.getParent())
                .findViewById(R.id.profilePhotoImageView)).getDrawable()).getBitmap();
        // The 400 by 800 picture is expected at 125 by 250, with both sides scaled by the same
        // factor so that the longer side is 250.
        assertEquals(Arrays.asList(125, 250), Arrays.asList(shown.getWidth(), shown.getHeight()));
        Backend.waitFor(() -> {
            try {
                return saved().getParseFile("profileImage") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        byte[] bytes = saved().getParseFile("profileImage").getData();
        Bitmap stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(Arrays.asList(125, 250), Arrays.asList(stored.getWidth(), stored.getHeight()));
    }

    @Test
    public void logOutRowConfirmedLogsOutAndMainShowsLogin() throws Exception {
        SettingsActivity settings = openSettings();
        // Main is stopped before logging out and restarted afterwards, so returning to it runs its
        // restart, start and resume steps, where the test expects the move to the login screen;
        // the click goes to the label's parent row rather than to the label itself.
        main.pause().stop();
        ((View) Backend.find(settings.getWindow().getDecorView(), "Log Out").getParent()).performClick();
        // The dialog's own Log Out button confirms the log-out, and the screen finishes only after
        // the asynchronous log-out, which is why the test polls.
        clickInDialog("Log Out");
        Backend.waitFor(settings::isFinishing);
        assertNull(ParseUser.getCurrentUser());

        main.restart().start().resume();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
