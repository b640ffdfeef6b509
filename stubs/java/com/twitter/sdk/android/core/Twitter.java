// Stand-in for Twitter Kit's Twitter entry point (com.twitter.sdk.android.core), which no registry
// serves. The stand-in kit needs no set-up: its state is in TwitterStandIn.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    private Twitter() {
    }

    public static void initialize(Context context) {
    }
}
