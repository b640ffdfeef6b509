/*
 * Tests the rows that link Twitter, LinkedIn and Snapchat in SettingsActivity and
 * SetUpProfileActivity, and the restoring of linked sessions by SocialManager. Before each test
 * the user is logged out and TwitterStandIn and LinkedInStandIn each get one registered account;
 * both are reset afterwards. Rows are found by their visible title. tap waits for the expected
 * button label before clicking, because every connect or disconnect updates its row
 * asynchronously. After the UI steps, serverAccount reads the user's AccountData back from the
 * server to check what was saved.
 */
package com.lorvetor.tappandroid.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.dranorel.instagram.android.InstagramManager;
import com.lorvetor.tappandroid.AppTest;
import com.lorvetor.tappandroid.Backend;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.Onboarding.SetUpProfileActivity;
import com.lorvetor.tappandroid.R;
import com.lorvetor.tappandroid.SettingsActivity;
import com.linkedin.platform.LinkedInStandIn;
import com.parse.ParseCloud;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.TwitterStandIn;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The connect-accounts rows of Settings and of the set-up screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SocialAccountsTest extends AppTest {
    /**
     * Drawn from [1, Long.MAX_VALUE) for each test instance, so each run links a different Twitter
     * id.
     */
    private final long twitterId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);

    @Before
    public void services() throws Exception {
        ParseUser.logOut();
        TwitterStandIn.reset();
        // The token and secret are the same values the refusal test sends to doTwitterLogin.
        TwitterStandIn.registerAccount(new TwitterSession(new TwitterAuthToken("tok", "sec"), twitterId, "ada"));
        LinkedInStandIn.registerAccount("li-token", new JSONObject()
                .put("id", "li-1").put("firstName", "Ada").put("lastName", "Lovelace")
                .put("publicProfileUrl", "https://www.linkedin.com/in/ada"));
    }

    @After
    public void forgetServices() {
        TwitterStandIn.reset();
        LinkedInStandIn.reset();
    }

    /** A signed-up user whose profile has the fields Settings requires. */
    private static void userWithProfile() throws Exception {
        User user = Backend.signUp(Backend.newEmail());
        AccountData data = new AccountData();
        data.setGivenName("Ada");
        data.setFamilyName("Lovelace");
        // A number no invitation holds, so saving finds none to turn into contacts.
        data.setPersonalPhoneNumber(String.format("9%09d", ThreadLocalRandom.current().nextInt(1000000000)));
        data.setUser(user);
        user.setAccountData(data);
        user.save();
    }

    private static AccountData serverAccount() throws Exception {
        // Finds the AccountData whose user pointer is the current user.
        return ParseQuery.getQuery(AccountData.class).whereEqualTo("user", ParseUser.getCurrentUser()).getFirst();
    }

    /** The row whose title is the service's, as shown. */
    private static View row(Activity activity, String title) {
        TextView titleView = Backend.find(activity.getWindow().getDecorView(), title);
        return titleView == null ? null : (View) titleView.getParent().getParent();
    }

    private static String button(Activity activity, String title) {
        View row = row(activity, title);
        // A missing row gives an empty string so waitFor can keep polling instead of failing.
        return row == null ? "" : ((TextView) row.findViewById(R.id.button)).getText().toString();
    }

    private static String subtitle(Activity activity, String title) {
        // Unlike button, throws when the row is absent.
        return ((TextView) row(activity, title).findViewById(R.id.subTitleTextView)).getText().toString();
    }

    private static EditText editText(View root) {
        // Depth-first search that returns the first EditText found, or null.
        if (root instanceof EditText) return (EditText) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void tap(Activity activity, String title, String label) throws Exception {
        // Waiting for the expected label lets the row finish loading and confirms which action the
        // click will take.
        Backend.waitFor(() -> button(activity, title).equals(label));
        row(activity, title).findViewById(R.id.button).performClick();
    }

    @Test
    public void settingsConnectsTwitterLinkedInAndSnapchatAndSignsOut() throws Exception {
        userWithProfile();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The screen has loaded the profile once givenName appears in its keyed data.
        Backend.waitFor(() -> activity.getKeyedData().get("givenName") != null);

        tap(activity, "Twitter", "Log In");
        Backend.waitFor(() -> button(activity, "Twitter").equals("Sign Out"));
        assertEquals("@ada", subtitle(activity, "Twitter"));
        tap(activity, "LinkedIn", "Log In");
        Backend.waitFor(() -> button(activity, "LinkedIn").equals("Sign Out"));
        assertEquals("Ada Lovelace", subtitle(activity, "LinkedIn"));
        tap(activity, "Snapchat", "Log In");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Snapchat has no sign-in flow here; the username is typed into the dialog's text field.
        editText(dialog.getWindow().getDecorView()).setText("adasnap");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> subtitle(activity, "Snapchat").equals("@adasnap"));
        assertEquals("Sign Out", button(activity, "Snapchat"));

        AccountData data = serverAccount();
        assertEquals(Long.toString(twitterId), data.getTwitterID());
        assertEquals("ada", data.getTwitterScreenName());
        assertEquals("li-1", data.getLinkedInID());
        assertEquals("Ada Lovelace", data.getLinkedInFullName());
        assertEquals("https://www.linkedin.com/in/ada", data.getLinkedInPublicProfileURL());
        // Linking adds twitterScreenName to the personal keys and linkedInID to the shown
        // professional keys, checked as JSON text.
        assertTrue(data.getPersonalKeys().toString().contains("\"twitterScreenName\""));
        assertTrue(data.getShownProfessionalKeys().toString().contains("\"linkedInID\""));

        tap(activity, "Twitter", "Sign Out");
        Backend.waitFor(() -> button(activity, "Twitter").equals("Log In"));
        // Signing out clears the Twitter id on the server at once, before Save.
        assertNull(serverAccount().getTwitterID());

        Backend.click(activity, "Save");
        Backend.waitFor(activity::isFinishing);
        data = serverAccount();
        // The Snapchat username is checked only after Save.
        assertEquals("adasnap", data.getSnapchatUsername());
        assertNull(data.getTwitterScreenName());
        assertEquals("li-1", data.getLinkedInID());
    }

    @Test
    public void setUpConnectsAndSignsOutTwitter() throws Exception {
        userWithProfile();
        SetUpProfileActivity activity = Robolectric.buildActivity(SetUpProfileActivity.class).setup().get();
        Backend.waitFor(() -> activity.getKeyedData().get("personalPhoneNumber") != null);
        // The connect rows come after the Continue step.
        Backend.click(activity, "Continue");

        tap(activity, "Twitter", "Log In");
        Backend.waitFor(() -> button(activity, "Twitter").equals("Sign Out"));
        assertEquals("@ada", subtitle(activity, "Twitter"));
        assertEquals("ada", serverAccount().getTwitterScreenName());

        tap(activity, "Twitter", "Sign Out");
        Backend.waitFor(() -> button(activity, "Twitter").equals("Log In"));
        assertNull(serverAccount().getTwitterScreenName());
    }

    @Test
    public void signingOutOfTheOnlyWayToLogInIsRefused() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", Long.toString(twitterId));
        params.put("twitterAuthToken", "tok");
        params.put("twitterAuthTokenSecret", "sec");
        params.put("twitterScreenName", "ada");
        // Signs in with Twitter only, using the registered token and secret, so Twitter is the
        // account's sole way to log in.
        ParseUser.become((String) ParseCloud.callFunction("doTwitterLogin", params));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        tap(activity, "Twitter", "Sign Out");
        // The toast appears during the tap itself, before the looper is idled.
        assertEquals("Sorry, you can't disconnect your only login method.", ShadowToast.getTextOfLatestToast());
        // Idling runs any posted update first, so the next check shows the row still reads Sign
        // Out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sign Out", button(activity, "Twitter"));
        assertEquals("ada", serverAccount().getTwitterScreenName());
    }

    @Test
    public void recoveringLinksRestoresTheSessionsAndCompletes() throws Exception {
        // This object is never saved; recoverSocialLinks works only from the fields set here.
        AccountData data = new AccountData();
        data.setTwitterID(Long.toString(twitterId));
        data.setTwitterScreenName("ada");
        data.setTwitterAuthToken("tok");
        data.setTwitterAuthTokenSecret("sec");
        data.setInstagramToken("ig-token");
        boolean[] completed = {false};
        SocialManager.INSTANCE.recoverSocialLinks(data, Robolectric.buildActivity(Activity.class).setup().get(),
                successful -> { completed[0] = successful; return kotlin.Unit.INSTANCE; });
        // The check comes right after the call, so the callback must already have run with true
        // before recoverSocialLinks returns.
        assertTrue(completed[0]);
        assertEquals(twitterId, TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId());
        assertEquals("ig-token", InstagramManager.getSession().getAccessToken());
    }
}
