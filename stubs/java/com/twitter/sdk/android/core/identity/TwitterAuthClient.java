// Stand-in for Twitter Kit's TwitterAuthClient (com.twitter.sdk.android.core.identity), which no
// registry serves: authorize signs in the account registered with TwitterStandIn.registerAccount,
// makes it TwitterCore's active session and reports it to the callback on the main looper; with
// no registered account it reports failure there.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.TwitterStandIn;

public class TwitterAuthClient {

    /**
     * Twitter Kit opens its sign-in screen from activity; here activity is ignored.
     */
    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        final TwitterSession session = TwitterStandIn.getSignInAccount();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    callback.failure(new TwitterException("Authorize failed."));
                } else {
                    TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                    callback.success(new Result<>(session, null));
                }
            }
        });
    }

    /** The stand-in starts no activity for sign-in, so there is no result to pick up. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
