// Stand-in for the LinkedIn SDK's LISessionManager (com.linkedin.platform), which no registry
// serves: init(activity, ...) signs in the member registered with LinkedInStandIn and reports to
// the AuthListener on the main looper (onAuthError when none is registered); the session is kept
// until clearSession.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    private static LISessionManager instance;

    private final LISession session = new LISession();

    private LISessionManager() {
    }

    public static synchronized LISessionManager getInstance(Context context) {
        // The context is never used, which is why LinkedInStandIn.reset can pass null.
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public LISession getSession() {
        return session;
    }

    /** Restores a session from a stored token. */
    public void init(AccessToken accessToken) {
        session.setAccessToken(accessToken);
    }

    public void init(Activity activity, Scope scope, final AuthListener listener, boolean showGoToAppStoreDialog) {
        // Scope and showGoToAppStoreDialog are ignored and no LinkedIn app opens; the token is
        // read now, but the listener hears on a later main-looper turn.
        final String token = LinkedInStandIn.getAccessToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    listener.onAuthError(new LIAuthError("USER_CANCELLED", "user canceled"));
                } else {
                    session.setAccessToken(new AccessToken(token, System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000));
                    listener.onAuthSuccess();
                }
            }
        });
    }

    public void clearSession() {
        session.setAccessToken(null);
    }

    /** The stand-in starts no activity for sign-in, so there is no result to pick up. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
