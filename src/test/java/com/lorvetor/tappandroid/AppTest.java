/*
 * Clears, after every test, the process-wide state that Parse, the Facebook SDK and the app's
 * ContactsManager and TappManager singletons keep, so that the Robolectric tests extending this
 * class never see another test's users, contacts, activities or locations.
 */
package com.lorvetor.tappandroid;

import com.lorvetor.tappandroid.Managers.ContactsManager;
import com.lorvetor.tappandroid.Managers.TappManager;
import com.facebook.FacebookSdk;
import com.parse.ParseReset;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import org.junit.After;

/**
 * Base of the app's tests: each test gets a freshly created App, as a new process would, so the
 * process-wide state of Parse and of the app's own managers is cleared after every test.
 */
public abstract class AppTest {
    /**
     * The Facebook SDK waits, on its executor, for Google's advertising-id service, which has no
     * answer here; its own threads keep those waits off the AsyncTask pool that loaders use.
     */
    private static final java.util.concurrent.Executor FACEBOOK_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        // The pool has no size limit, so each blocked SDK wait gets its own thread, and all of
        // them are named so they are easy to spot in a thread dump.
        Thread thread = new Thread(runnable, "facebook-sdk");
        // Daemon threads let the test JVM exit even while an SDK wait never returns.
        thread.setDaemon(true);
        return thread;
    });

    @After
    public void resetProcessState() {
        // Drops Parse's current user and cached objects, so the next test's sign-up starts with no
        // user logged in.
        ParseReset.reset();
        // The executor is set again after every reset, so each test's SDK calls run on the same
        // static daemon pool and never on the AsyncTask pool.
        FacebookSdk.setExecutor(FACEBOOK_EXECUTOR);
        ContactsManager contacts = ContactsManager.INSTANCE;
        contacts.setContacts(new ArrayList<>());
        contacts.setLoading(false);
        // Callbacks left by a finished test's screens would otherwise fire when the next test
        // loads contacts.
        contacts.getContactsLoadedCallbacks().clear();
        contacts.setDisplayingContact(null);
        contacts.setActiveActivity(null);
        contacts.setShouldDoAutoFollows(false);
        contacts.setAlarmManager(null);
        // The activity, location manager and last location with its accuracy and date all start
        // from null, as in a fresh process.
        TappManager tapp = TappManager.INSTANCE;
        tapp.setActiveActivity(null);
        tapp.setLocationManager(null);
        tapp.setLastLocation(null);
        tapp.setLastLocationAccuracy(null);
        tapp.setLastLocationDate(null);
    }
}
