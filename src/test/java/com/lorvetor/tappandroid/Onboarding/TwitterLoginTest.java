/*
 * Checks the Twitter route through the login screen. A new Twitter account is signed up and sent
 * to onboarding, the same account signing in again reaches the main screen as the same user, and a
 * failed sign-in leaves the screen untouched. Twitter accounts come from TwitterStandIn, which is
 * reset before and after every test so a registered account never carries into another test, and
 * each test starts with no Parse user logged in.
 */
package com.lorvetor.tappandroid.Onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.lorvetor.tappandroid.AppTest;
import com.lorvetor.tappandroid.Backend;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.MainActivity;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.TwitterStandIn;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TwitterLoginTest extends AppTest {

    @Before
    public void signedOut() {
        ParseUser.logOut();
        TwitterStandIn.reset();
    }

    @After
    public void forgetTwitter() {
        TwitterStandIn.reset();
    }

    /** Taps "Continue with Twitter" on a fresh login screen and returns the screen it hands over to. */
    private String continueWithTwitter() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Backend.click(activity, "Continue with Twitter");
        // The hand-over follows asynchronous sign-in work, so the started intent is polled for
        // rather than read at once.
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void newTwitterUserGoesToOnboardingAndReturnsToTheMainScreen() throws Exception {
        // A random id between 1 and Long.MAX_VALUE minus one makes a fresh Twitter account on each
        // run, so the account is new to the server and the first sign-in takes the new-user path.
        long id = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        TwitterStandIn.registerAccount(new TwitterSession(new TwitterAuthToken("tok-" + id, "sec-" + id), id, "ada" + id));

        assertEquals(OnboardingActivity.class.getName(), continueWithTwitter());
        User user = (User) ParseUser.getCurrentUser();
        AccountData data = ParseQuery.getQuery(AccountData.class).whereEqualTo("user", user).getFirst();
        // The account data holds the session's id as a decimal string plus its screen name, token
        // and secret; for example, id 42 gives "42", "ada42", "tok-42" and "sec-42".
        assertEquals(Long.toString(id), data.getTwitterID());
        assertEquals("ada" + id, data.getTwitterScreenName());
        assertEquals("tok-" + id, data.getTwitterAuthToken());
        assertEquals("sec-" + id, data.getTwitterAuthTokenSecret());
        user.save(); // waits for the app's own save of isNewUser = false
        String userId = user.getObjectId();
        ParseUser.logOut();

        // Signing in again with the same registered session must skip onboarding and restore the
        // same user object id.
        assertEquals(MainActivity.class.getName(), continueWithTwitter());
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void failedTwitterSignInLeavesTheLoginScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Backend.click(activity, "Continue with Twitter");
        // No account is registered, so the sign-in fails, and idling the looper lets that failure
        // be handled before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());
        assertFalse(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(Backend.find(activity.getWindow().getDecorView(), "Continue with Twitter"));
    }
}
