// Stand-in for Twitter Kit's TwitterException (com.twitter.sdk.android.core), which no registry
// serves: the failure a Callback receives.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
