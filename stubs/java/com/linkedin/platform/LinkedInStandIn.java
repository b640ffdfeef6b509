// Stand-in only (not part of the LinkedIn SDK, which no registry serves): the member the LinkedIn
// stand-ins answer for, in place of linkedin.com. A caller (a test, the README's example)
// registers the access token sign-in grants and the member's profile; APIHelper answers the
// profile GET from it for a session holding that token.
package com.linkedin.platform;

import org.json.JSONObject;

public final class LinkedInStandIn {

    private static String accessToken;
    private static JSONObject profile;

    private LinkedInStandIn() {
    }

    /**
     * The member LISessionManager.init signs in from now on: the token granted and the profile
     * fields by their API names (id, firstName, lastName, emailAddress, publicProfileUrl, ...).
     */
    public static synchronized void registerAccount(String token, JSONObject memberProfile) {
        // A session holding an earlier token stops getting the profile, since profileFor matches
        // the current token only.
        accessToken = token;
        profile = memberProfile;
    }

    /** Forgets the member (sign-in then fails) and signs out of LISessionManager. */
    public static synchronized void reset() {
        accessToken = null;
        profile = null;
        LISessionManager.getInstance(null).clearSession();
    }

    static synchronized String getAccessToken() {
        return accessToken;
    }

    /** The registered profile when token is the registered member's, otherwise null. */
    static synchronized JSONObject profileFor(String token) {
        return (token != null && token.equals(accessToken)) ? profile : null;
    }
}
