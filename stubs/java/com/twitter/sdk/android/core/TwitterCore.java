// Stand-in for Twitter Kit's TwitterCore (com.twitter.sdk.android.core), which no registry serves:
// the singleton that keeps the signed-in session.
package com.twitter.sdk.android.core;

public class TwitterCore {

    /**
     * Ready without Twitter.initialize, whereas Twitter Kit's getInstance throws
     * IllegalStateException until it is called.
     */
    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    private TwitterCore() {
    }

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
