package com.lorvetor.tappandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lorvetor.tappandroid.DataObjects.User;
import com.parse.ParseCloud;
import com.parse.ParseUser;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test helpers for the Parse Server that scripts/backend-start.sh runs on this machine. */
public final class Backend {
    public static final String PASSWORD = "secret-pass-1";

    private Backend() {}

    /** An address no earlier run has used. */
    public static String newEmail() {
        return "user-" + UUID.randomUUID() + "@example.com";
    }

    /** Signs a new user up through the app's cloud function and makes it the current user. */
    public static User signUp(String email) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", PASSWORD);
        String token = ParseCloud.callFunction("doEmailSignup", params);
        return (User) ParseUser.become(token);
    }

    /** Clicks the shown view whose text is the given one, as a person would. */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
    }

    /** The first visible text view under root that shows the text (case as drawn is ignored). */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equalsIgnoreCase(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Idles the main looper (where Parse's callbacks land) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
