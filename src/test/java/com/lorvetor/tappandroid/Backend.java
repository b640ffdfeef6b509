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
    /**
     * Every user these helpers sign up gets this password.
     */
    public static final String PASSWORD = "secret-pass-1";

    private Backend() {}

    /** An address no earlier run has used. */
    public static String newEmail() {
        // A random UUID keeps each address unused, so repeated runs against the same server never
        // collide.
        return "user-" + UUID.randomUUID() + "@example.com";
    }

    /** Signs a new user up through the app's cloud function and makes it the current user. */
    public static User signUp(String email) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", PASSWORD);
        // The cloud function returns the new user's session token, not a user object.
        String token = ParseCloud.callFunction("doEmailSignup", params);
        // become fetches the user for the token and makes it Parse's current user, so later saves
        // and queries run as this user.
        return (User) ParseUser.become(token);
    }

    /** Clicks the shown view whose text is the given one, as a person would. */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Fails at once with the missing text, instead of a NullPointerException from
        // performClick.
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
    }

    /** The first visible text view under root that shows the text (case as drawn is ignored). */
    public static TextView find(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree: its children are never searched,
        // even when they are visible themselves.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Matching ignores case, so "SAVE" drawn by an all-caps button still matches "Save".
        if (root instanceof TextView && ((TextView) root).getText().toString().equalsIgnoreCase(text)) return (TextView) root;
        // A depth-first search in child order, so when several views show the same text, the one
        // that comes first in the layout wins.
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
        // Gives up after 20 seconds, which leaves room for round trips to the local server.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Runs the main-looper tasks queued so far; Parse's callbacks posted there only run
            // during this idle.
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeps between idles so background network threads can make progress without the
            // loop spinning.
            Thread.sleep(20);
        }
    }

    /** The user's AccountData as the app makes and fetches it (User.fetchAccountData). */
    public static com.lorvetor.tappandroid.DataObjects.AccountData accountData(User user) throws InterruptedException {
        // A one-element array, because the lambda can only write to an effectively final variable.
        com.lorvetor.tappandroid.DataObjects.AccountData[] found = {null};
        // The callback is a Kotlin function and has to return Unit.INSTANCE.
        user.fetchAccountData(data -> { found[0] = data; return kotlin.Unit.INSTANCE; });
        // The callback fires on the main looper, which waitFor keeps idling until the data
        // arrives.
        waitFor(() -> found[0] != null);
        return found[0];
    }

    /** The edit field of the shown form row with the given title ("First Name*"). */
    public static android.widget.EditText field(Activity activity, String title) {
        TextView label = find(activity.getWindow().getDecorView(), title);
        if (label == null) throw new AssertionError("no row titled " + title);
        // The label and its edit field are siblings under the row view, so the field is found
        // through the label's parent.
        return ((View) label.getParent()).findViewById(R.id.editText);
    }

    /**
     * Fills the user's AccountData as set-up and a connected Twitter account leave it: names, company,
     * job title, work and personal email and phone, Twitter; the work fields shared and shown on the
     * professional tab, the personal ones and Twitter on the personal tab. Saves it.
     */
    public static com.lorvetor.tappandroid.DataObjects.AccountData fillProfile(User user, String given, String family) throws Exception {
        com.lorvetor.tappandroid.DataObjects.AccountData data = accountData(user);
        String mail = given.toLowerCase() + "@" + family.toLowerCase() + ".example.com";
        data.setGivenName(given);
        data.setFamilyName(family);
        data.setFullName(given + " " + family);
        data.setOrganizationName(family + " Ltd");
        data.setJobTitle("Engineer");
        data.setProfessionalEmailAddress("work." + mail);
        data.setProfessionalPhoneNumber("(808) 555-0104");
        data.setPersonalEmailAddress(mail);
        data.setPersonalPhoneNumber("(808) 555-0131");
        data.setTwitterScreenName(given.toLowerCase());
        // For "Ann", hashCode is 65985, so the ID becomes "165985".
        data.setTwitterID("1" + Math.abs(given.hashCode()));
        // These are AccountData field names. Each group is used both as the keys shared and as the
        // keys shown, so every filled field shows on its tab.
        String[] work = {"organizationName", "jobTitle", "professionalEmailAddress", "professionalPhoneNumber"};
        String[] home = {"personalEmailAddress", "personalPhoneNumber", "twitterScreenName"};
        data.setProfessionalKeys(new org.json.JSONArray(work));
        data.setShownProfessionalKeys(new org.json.JSONArray(work));
        data.setPersonalKeys(new org.json.JSONArray(home));
        data.setShownPersonalKeys(new org.json.JSONArray(home));
        // save() blocks until the server has stored the object, so callers can open screens that
        // fetch it right away.
        data.save();
        return data;
    }

    /** Fails unless each edit field of the list has a phone-number formatter when it shows a phone number, and only one. */
    public static void phoneFormattersOnPhoneFieldsOnly(ViewGroup list) throws Exception {
        // TextView keeps its added TextWatchers in this private list, and nothing public can read
        // them.
        java.lang.reflect.Field listeners = TextView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView field = list.getChildAt(i).findViewById(R.id.editText);
            // Children without an edit field, such as headers, are skipped.
            if (field == null) continue;
            // The list stays null until a first watcher is added, which counts as zero formatters.
            java.util.List<?> watchers = (java.util.List<?>) listeners.get(field);
            long formatters = watchers == null ? 0 : watchers.stream().filter(w -> w instanceof android.telephony.PhoneNumberFormattingTextWatcher).count();
            // Only an input type exactly equal to TYPE_CLASS_PHONE counts as a phone field; any
            // other value expects no formatter. This catches formatters that pile up when rows are
            // rebound.
            long expected = field.getInputType() == android.text.InputType.TYPE_CLASS_PHONE ? 1 : 0;
            if (formatters != expected) throw new AssertionError(formatters + " phone formatters on the field showing " + field.getText());
        }
    }

    /** Signs a user up through the app's cloud function, leaving the current user as it is; its session token. */
    public static String signUpOther(String email) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", PASSWORD);
        // Unlike signUp, the token is not passed to become, so Parse's current user stays
        // unchanged.
        return ParseCloud.callFunction("doEmailSignup", params);
    }

    /** A call to the Parse Server's REST API as the user of sessionToken (with the master key when null). */
    public static org.json.JSONObject rest(String method, String path, String sessionToken, org.json.JSONObject body) throws Exception {
        // The same local server that Parse's SDK uses in these tests, reached here over plain
        // HTTP.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Parse-Application-Id", "tappAppId");
        http.setRequestProperty("X-Parse-Client-Key", "tappClientKey");
        // A session token makes the request act as that user, under its ACLs; with null, the
        // master key bypasses them.
        http.setRequestProperty(sessionToken != null ? "X-Parse-Session-Token" : "X-Parse-Master-Key", sessionToken != null ? sessionToken : "tappMasterKey");
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            // Writing the body sends the request with a JSON body; with no body, getResponseCode
            // alone sends it.
            http.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        // Any status of 400 or above is a failure, and its body is read from the error stream.
        boolean ok = http.getResponseCode() < 400;
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token.
        String text = new java.util.Scanner(ok ? http.getInputStream() : http.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
        if (!ok) throw new AssertionError(method + " " + path + ": " + text);
        return new org.json.JSONObject(text);
    }
}
