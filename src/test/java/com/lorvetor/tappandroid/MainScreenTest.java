package com.lorvetor.tappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.DataObjects.User;
import com.parse.ParseQuery;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen of a signed-in user with a filled-in profile: header, profile tabs, edit mode, photo. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
    private AccountData data;
    private MainActivity activity;

    @Before
    public void signInAndOpen() throws Exception {
        User user = Backend.signUp(Backend.newEmail());
        data = Backend.fillProfile(user, "Ada", "Lovelace");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.userNameTextView);
        waitUntil(() -> name.getText().length() > 0 && row("Job Title") != null);
    }

    /** Idles the main looper, moving its clock on (animations, delayed posts), until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        Backend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The shown profile row titled title on the current tab, or null. */
    private View row(String title) {
        TextView label = Backend.find(activity.findViewById(R.id.viewPager), title);
        return label == null ? null : (View) label.getParent().getParent();
    }

    private String value(String title) {
        return ((TextView) row(title).findViewById(R.id.serviceUsernameLabel)).getText().toString();
    }

    private AccountData onServer() throws Exception {
        return ParseQuery.getQuery(AccountData.class).get(data.getObjectId());
    }

    private static int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void headerShowsNameAndPlaceholder() {
        assertEquals("Ada Lovelace", ((TextView) activity.findViewById(R.id.userNameTextView)).getText().toString());
        assertEquals(R.drawable.placeholder, drawableOf(activity.findViewById(R.id.userProfileImageView)));
    }

    @Test
    public void profileTabsListSharedRowsAndToggleSharing() throws Exception {
        assertEquals("Lovelace Ltd", value("Company"));
        assertEquals("work.ada@lovelace.example.com", value("Work Email"));
        assertEquals(R.drawable.email_2 != 0, ((ImageView) row("Work Email").findViewById(R.id.serviceIconImageView)).getDrawable() != null);
        assertNull(row("Personal Email"));

        row("Job Title").performClick();
        waitUntil(() -> !keys(onServerQuiet(), "professionalKeys").contains("jobTitle"));

        Backend.click(activity, "Personal");
        waitUntil(() -> row("Personal Email") != null);
        assertEquals("ada@lovelace.example.com", value("Personal Email"));
        assertEquals("@ada", value("Twitter"));
        assertEquals("Edit Personal Accounts", ((TextView) activity.findViewById(R.id.editProfileTextView)).getText().toString());
        assertEquals(R.drawable.share_3, drawableOf(activity.findViewById(R.id.tappFAB)));

        Backend.click(activity, "Contacts");
        assertEquals("", ((TextView) activity.findViewById(R.id.editProfileTextView)).getText().toString());
        assertEquals(R.drawable.recents_1, drawableOf(activity.findViewById(R.id.tappFAB)));
    }

    private AccountData onServerQuiet() {
        try {
            return onServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static java.util.List<String> keys(AccountData data, String key) {
        java.util.List<String> list = new java.util.ArrayList<>();
        JSONArray array = data.getJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }
}
