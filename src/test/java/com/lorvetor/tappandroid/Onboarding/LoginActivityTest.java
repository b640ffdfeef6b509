package com.lorvetor.tappandroid.Onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.lorvetor.tappandroid.AppTest;
import com.lorvetor.tappandroid.Backend;
import com.lorvetor.tappandroid.DataObjects.AccountData;
import com.lorvetor.tappandroid.DataObjects.User;
import com.lorvetor.tappandroid.R;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {
    private LoginActivity activity;

    @Before
    public void setUp() {
        ParseUser.logOut();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void fill(String email, String password) {
        ((EditText) activity.findViewById(R.id.emailText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
    }

    @Test
    public void emailSignUpCreatesUserAndAccountDataAndStartsOnboarding() throws Exception {
        String email = Backend.newEmail();
        Backend.click(activity, "Sign Up with Email");
        fill(email, Backend.PASSWORD);
        activity.findViewById(R.id.logInButton).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        User user = (User) ParseUser.getCurrentUser();
        assertEquals(email, user.getEmail());
        AccountData data = ParseQuery.getQuery(AccountData.class).whereEqualTo("user", user).getFirst();
        assertNotNull(data);
    }
}
