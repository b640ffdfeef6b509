/*
 * Drives LoginActivity's email sign-up and log-in forms against the backend. Each test starts
 * logged out with a new activity. submit picks a form through its link, fills both fields and
 * presses the button. Success is judged by the next started activity and the current ParseUser;
 * failure by the dialog, the field titles and the lack of any started activity or user.
 */
package com.lorvetor.tappandroid.Onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.lorvetor.tappandroid.AppTest;
import com.lorvetor.tappandroid.Backend;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.MainActivity;
import com.lorvetor.tappandroid.R;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {
    private LoginActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // Logging out first keeps an earlier test's session from carrying over.
        ParseUser.logOut();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    private void submit(String link, String email, String password) {
        // The link picks sign-up or log-in mode before the fields are filled.
        Backend.click(activity, link);
        ((EditText) activity.findViewById(R.id.emailText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        activity.findViewById(R.id.logInButton).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void emailSignUpCreatesUserAndAccountDataAndStartsOnboarding() throws Exception {
        String email = Backend.newEmail();
        submit("Sign Up with Email", email, Backend.PASSWORD);
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        User user = (User) ParseUser.getCurrentUser();
        assertEquals(email, user.getEmail());
        // Sign-up also creates an AccountData that points to the new user.
        AccountData data = ParseQuery.getQuery(AccountData.class).whereEqualTo("user", user).getFirst();
        assertNotNull(data);
    }

    @Test
    public void emailLogInOpensMainScreenShowingTheSavedName() throws Exception {
        String email = Backend.newEmail();
        User user = Backend.signUp(email);
        // Only the names are set; that is enough for the header, which shows them joined.
        AccountData data = new AccountData();
        data.setGivenName("Ada");
        data.setFamilyName("Lovelace");
        data.setUser(user);
        user.setAccountData(data);
        user.save();
        // Logged out so that the log-in form, not a kept session, does the signing in.
        ParseUser.logOut();

        submit("Log In with Email", email, Backend.PASSWORD);
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView name = main.findViewById(R.id.userNameTextView);
        Backend.waitFor(() -> name.getText().length() > 0);
        assertEquals("Ada Lovelace", name.getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheDialogAndStays() throws Exception {
        String email = Backend.newEmail();
        Backend.signUp(email);
        ParseUser.logOut();

        submit("Log In with Email", email, "not-the-password");
        // The dialog is the support-library AlertDialog, so wait for that type before casting.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Please check your login and password and try again.", message.getText().toString());
        assertNull(shadow.getNextStartedActivity());
        // A failed log-in leaves nobody signed in.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void invalidAddressOrEmptyPasswordIsRefusedBeforeSending() {
        submit("Log In with Email", "not-an-address", Backend.PASSWORD);
        // The malformed address is refused, and the email title turns into the warning.
        assertEquals("PLEASE ENTER A VALID EMAIL ADDRESS", text(R.id.emailTitleTextView));
        ((EditText) activity.findViewById(R.id.emailText)).setText("");
        activity.findViewById(R.id.logInButton).performClick();
        // An empty address gets the same warning.
        assertEquals("PLEASE ENTER A VALID EMAIL ADDRESS", text(R.id.emailTitleTextView));

        ((EditText) activity.findViewById(R.id.emailText)).setText(Backend.newEmail());
        ((EditText) activity.findViewById(R.id.passwordText)).setText("");
        activity.findViewById(R.id.logInButton).performClick();
        // A valid address restores the email title, and the empty password now gets its own
        // warning.
        assertEquals("EMAIL ADDRESS", text(R.id.emailTitleTextView));
        assertEquals("PLEASE ENTER A PASSWORD", text(R.id.passwordTitleTextView));
        // No dialog and no started activity show that both refusals happened before any request.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadow.getNextStartedActivity());
    }
}
