/*
 * Drives MainActivity under Robolectric against the backend, for a user whose profile
 * Backend.fillProfile has filled in. signInAndOpen waits until both the header name and the first
 * tab's Job Title row are on screen, so every later lookup sees loaded data. row and value find
 * rows by their visible title. onServer reads the AccountData back from the server by its object
 * id, so assertions check what was saved. waitUntil is the only way time passes: it moves the main
 * looper on in 100 ms steps while it polls.
 */
package com.lorvetor.tappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import bolts.TaskCompletionSource;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.DataObjects.User;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.QueueHold;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen of a signed-in user with a filled-in profile: header, profile tabs, edit mode,
 * photo. A tall screen shows every row of a tab at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainScreenTest extends AppTest {
    /**
     * The signed-in user's profile object; onServer queries by its object id.
     */
    private AccountData data;
    private MainActivity activity;

    @Before
    public void signInAndOpen() throws Exception {
        User user = Backend.signUp(Backend.newEmail());
        data = Backend.fillProfile(user, "Ada", "Lovelace");
        // setup() takes the activity through create, start and resume to visible, but its account
        // data still loads asynchronously.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.userNameTextView);
        waitUntil(() -> name.getText().length() > 0 && row("Job Title") != null);
    }

    /** Idles the main looper, moving its clock on (animations, delayed posts), until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        Backend.waitFor(() -> {
            // Each poll moves the looper clock on by 100 ms, so delayed posts and animations can
            // finish; without that the condition could stay false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The row titled title on the tab shown, or null. */
    private View row(String title) {
        // Searches only the fragment the pager shows now, so a row on another tab counts as
        // absent.
        TextView label = Backend.find(activity.fragmentAdapter.getCurrentFragment().getView(), title);
        // The title label sits two levels inside its row view, and that row takes the clicks and
        // holds the value and icon views.
        return label == null ? null : (View) label.getParent().getParent();
    }

    private String value(String title) {
        // Throws NullPointerException when no row has that title, so call it only for rows known
        // to be shown.
        return ((TextView) row(title).findViewById(R.id.serviceUsernameLabel)).getText().toString();
    }

    private AccountData onServer() {
        try {
            // Checked exceptions become AssertionError so the call can sit inside the
            // BooleanSupplier given to waitUntil.
            return ParseQuery.getQuery(AccountData.class).get(data.getObjectId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int drawableOf(ImageView view) {
        // The resource id the drawable was created from, so tests can compare it with R.drawable
        // constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void headerShowsNameAndPhotoOrPlaceholder() throws Exception {
        assertEquals("Ada Lovelace", ((TextView) activity.findViewById(R.id.userNameTextView)).getText().toString());
        // No profile image is stored yet, so the header shows the placeholder resource.
        assertEquals(R.drawable.placeholder, drawableOf(activity.findViewById(R.id.userProfileImageView)));

        data.setProfileImage(new ParseFile("me.png", png(40, 30)));
        data.save();
        // A new activity is built so the header loads the just-saved image when it starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView photo = activity.findViewById(R.id.userProfileImageView);
        // The image arrives asynchronously, so poll until the view holds a bitmap.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        // The 40 by 30 image keeps its 40-pixel width in the header.
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank ARGB bitmap of the given size; PNG is lossless, so the quality argument
        // of 100 has no effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void profileTabsListSharedRowsAndToggleSharing() throws Exception {
        assertEquals("Lovelace Ltd", value("Company"));
        assertEquals("work.ada@lovelace.example.com", value("Work Email"));
        assertTrue(((ImageView) row("Work Email").findViewById(R.id.serviceIconImageView)).getDrawable() instanceof BitmapDrawable);
        // Personal Email belongs to the Personal tab, so it is absent from the Professional tab
        // shown at start.
        assertNull(row("Personal Email"));

        // Tapping a row toggles whether its key is shared: the first tap removes jobTitle from
        // professionalKeys on the server and the second puts it back, each waiting for the save
        // before the next tap.
        row("Job Title").performClick();
        waitUntil(() -> !keys(onServer(), "professionalKeys").contains("jobTitle"));
        row("Job Title").performClick();
        waitUntil(() -> keys(onServer(), "professionalKeys").contains("jobTitle"));

        Backend.click(activity, "Personal");
        waitUntil(() -> row("Personal Email") != null);
        assertEquals("ada@lovelace.example.com", value("Personal Email"));
        assertEquals("@ada", value("Twitter"));
        assertEquals("Edit Personal Accounts", ((TextView) activity.findViewById(R.id.editProfileTextView)).getText().toString());
        assertEquals(R.drawable.share_3, drawableOf(activity.findViewById(R.id.tappFAB)));

        Backend.click(activity, "Contacts");
        // The Contacts tab offers no edit mode, so the label is empty and the floating button
        // shows the recents icon.
        assertEquals("", ((TextView) activity.findViewById(R.id.editProfileTextView)).getText().toString());
        assertEquals(R.drawable.recents_1, drawableOf(activity.findViewById(R.id.tappFAB)));
    }

    private static List<String> keys(AccountData data, String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = data.getJSONArray(key);
        // A missing array gives an empty list instead of a failure; optString turns each element
        // into text.
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    @Test
    public void editModeHidesShowsAndReordersRowsAndSavesEachChange() throws Exception {
        TextView edit = activity.findViewById(R.id.editProfileTextView);
        // Edit mode turns off swiping between tabs, hides the floating button and lists hidden
        // rows as well, which is why the Twitter row only appears now.
        Backend.click(activity, "Edit Professional Accounts");
        assertEquals("Done", edit.getText().toString());
        assertFalse(((DeactivateableViewPager) activity.findViewById(R.id.viewPager)).getPagingEnabled());
        waitUntil(() -> activity.findViewById(R.id.tappFAB).getVisibility() == View.INVISIBLE && row("Twitter") != null);

        // On a shown row the delete icon hides it, removing jobTitle from both
        // shownProfessionalKeys and professionalKeys; on the hidden Twitter row the same icon adds
        // twitterScreenName to the shown keys.
        row("Job Title").findViewById(R.id.editDeleteImageView).performClick();
        waitUntil(() -> !keys(onServer(), "shownProfessionalKeys").contains("jobTitle"));
        assertFalse(keys(onServer(), "professionalKeys").contains("jobTitle"));
        row("Twitter").findViewById(R.id.editDeleteImageView).performClick();
        waitUntil(() -> keys(onServer(), "shownProfessionalKeys").contains("twitterScreenName"));

        ProfileListFragment fragment = (ProfileListFragment) activity.fragmentAdapter.getCurrentFragment();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // The save rebinds the list, so wait for the Twitter row again before taking its view
        // holder.
        waitUntil(() -> row("Twitter") != null);
        // Calls onMove directly instead of dragging; moving Twitter onto Company's holder must put
        // twitterScreenName first, ahead of organizationName, in the saved order.
        new ItemTouchHelperCallback(fragment.getActivatedSection())
                .onMove(list, list.findContainingViewHolder(row("Twitter")), list.findContainingViewHolder(row("Company")));
        waitUntil(() -> keys(onServer(), "shownProfessionalKeys").equals(Arrays.asList(
                "twitterScreenName", "organizationName", "professionalEmailAddress", "professionalPhoneNumber")));

        // Leaving edit mode restores paging and the floating button and drops hidden rows again,
        // so the now-hidden Job Title row disappears.
        Backend.click(activity, "Done");
        assertEquals("Edit Professional Accounts", edit.getText().toString());
        assertTrue(((DeactivateableViewPager) activity.findViewById(R.id.viewPager)).getPagingEnabled());
        waitUntil(() -> activity.findViewById(R.id.tappFAB).getVisibility() == View.VISIBLE && row("Job Title") == null);
    }

    @Test
    public void photoTakenOrChosenIsResizedShownAndSavedThenRemoved() throws Exception {
        ImageView photo = activity.findViewById(R.id.userProfileImageView);
        photo.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE, "Take a Photo");
        assertEquals(747, shadowOf(activity).getNextStartedActivityForResult().requestCode); // the camera permission is asked for
        // After the denial nothing may start; the earlier call already took the permission request
        // from the queue, so the queue must now be empty.
        activity.onRequestPermissionsResult(747, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        photo.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE, "Take a Photo");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)));
        // The 1000 by 500 capture is scaled so its longer side is 250: 1000/4 = 250 wide and 500/4
        // = 125 high.
        assertEquals(250, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(125, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
        waitUntil(() -> onServer().getProfileImage() != null);

        photo.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE, "Choose Photo");
        // Choose Photo opens a second dialog, whose negative button picks from the library.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE, "Choose from Library");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registers PNG bytes for the picked URI so the activity can read the chosen image through
        // its content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(600, 1200)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The portrait 600 by 1200 image scales the same way, its longer side to 250: 600/4.8 =
        // 125 wide and 1200/4.8 = 250 high.
        assertEquals(125, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(250, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());

        photo.performClick();
        // Removal takes two dialogs, the action and then a confirmation, and clears both the
        // header and the server copy.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE, "Remove Photo");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE, "Remove");
        assertEquals(R.drawable.placeholder, drawableOf(photo));
        waitUntil(() -> onServer().getProfileImage() == null);
    }

    @Test
    public void switchingTabsOrLeavingBeforeTheAccountDataArrivesIsQuiet() throws Exception {
        ParseUser.become(ParseUser.getCurrentUser().getSessionToken()); // as at a new start: the account data is not fetched yet
        AccountData unfetched = ((User) ParseUser.getCurrentUser()).getAccountData();
        TaskCompletionSource<Void> slowNetwork = QueueHold.hold(unfetched);
        ActivityController<MainActivity> slow = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.click(slow.get(), "Personal");
        // slowNetwork is resolved only after the screen has been destroyed, so anything waiting on
        // it finishes after teardown.
        slow.pause().stop().destroy();
        slowNetwork.setResult(null);
        unfetched.fetch(); // queued after the screen's fetches of the same object, whose answers are then posted
        // The test has no assertion: it passes as long as running the late answers against the
        // destroyed screen throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickDialogButton(int which, String text) {
        android.widget.Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
        // The label is checked before the click so a test that reaches the wrong dialog fails at
        // once.
        assertEquals(text, button.getText().toString());
        button.performClick();
        // Idling runs the click's posted work, such as dismissing this dialog and showing the next
        // one.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
