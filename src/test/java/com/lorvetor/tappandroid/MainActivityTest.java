/*
 * Checks two things MainActivity does at startup: with no signed-in user it starts LoginActivity,
 * and for a new user it gives out beacon major and minor values. The second test checks that the
 * values are given out only once by calling the checkIds cloud function again and reloading the
 * user from the server.
 */
package com.lorvetor.tappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.Onboarding.LoginActivity;
import com.parse.ParseCloud;
import com.parse.ParseUser;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void withoutSignedInUserMainActivityHandsOverToLogin() {
        // Clears any user an earlier test left signed in, so MainActivity sees no current user.
        ParseUser.logOut();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startGivesANewUserBeaconValuesOnce() throws Exception {
        User user = Backend.signUp(Backend.newEmail());
        // A new user starts with major 0, which the test treats as not yet assigned.
        assertEquals(0, (int) user.getBeaconMajor());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The values are assigned asynchronously after startup, so the test polls until major
        // changes from 0.
        Backend.waitFor(() -> user.getBeaconMajor() != 0);
        int major = user.getBeaconMajor();
        int minor = user.getBeaconMinor();
        // Both values must lie in 1 to 65535, the non-zero range of an unsigned 16-bit number.
        assertTrue(major >= 1 && major <= 65535 && minor >= 1 && minor <= 65535);

        // A second checkIds call for a user who already has values must not report a change.
        Map<String, Object> second = ParseCloud.callFunction("checkIds", new HashMap<String, Object>());
        assertFalse(second.containsKey("changed"));
        // Reloading from the server makes the comparison use the stored values rather than the
        // ones cached on this object.
        user.fetch();
        assertEquals(major, (int) user.getBeaconMajor());
        assertNotEquals(0, (int) user.getBeaconMinor());
    }
}
