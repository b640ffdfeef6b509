// Stand-in only (not part of Twitter Kit, which no registry serves): the state the Twitter Kit
// stand-ins answer from, in place of twitter.com. A caller (a test, the README's example)
// registers the account that sign-in returns, the other users, and who follows whom; the REST
// calls the app makes read and change this state.
package com.twitter.sdk.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TwitterStandIn {

    private static TwitterSession signInAccount;
    /** Accounts that can sign in, by user id; a session is accepted when its token matches. */
    private static final Map<Long, TwitterSession> accounts = new LinkedHashMap<>();
    /** Every known user: id to screen name. */
    private static final Map<Long, String> users = new LinkedHashMap<>();
    /** Follow edges as "follower:followed". */
    private static final Set<String> follows = new LinkedHashSet<>();

    private TwitterStandIn() {
    }

    /** The account TwitterAuthClient.authorize signs in from now on; it also becomes a known user. */
    public static synchronized void registerAccount(TwitterSession session) {
        signInAccount = session;
        accounts.put(session.getUserId(), session);
        users.put(session.getUserId(), session.getUserName());
    }

    /** Adds a user that can be looked up and followed. */
    public static synchronized void addUser(long id, String screenName) {
        users.put(id, screenName);
    }

    public static synchronized void follow(long followerId, long followedId) {
        follows.add(followerId + ":" + followedId);
    }

    public static synchronized boolean isFollowing(long followerId, long followedId) {
        return follows.contains(followerId + ":" + followedId);
    }

    /** Forgets every account, user and follow, and signs out of TwitterCore. */
    public static synchronized void reset() {
        signInAccount = null;
        accounts.clear();
        users.clear();
        follows.clear();
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
    }

    /** The account sign-in returns, or null when none is registered (sign-in then fails). */
    public static synchronized TwitterSession getSignInAccount() {
        return signInAccount;
    }

    static synchronized boolean isAuthorized(TwitterSession session) {
        TwitterSession account = accounts.get(session.getUserId());
        return account != null && session.getAuthToken() != null
                && account.getAuthToken().token.equals(session.getAuthToken().token)
                && account.getAuthToken().secret.equals(session.getAuthToken().secret);
    }

    static synchronized String screenName(long id) {
        return users.get(id);
    }

    /** Known users that follow id (followers) or that id follows (friends), in the order known. */
    static synchronized List<Long> related(long id, boolean followers) {
        List<Long> result = new ArrayList<>();
        // Only ids added as users are scanned, so a follow edge to an unknown id never shows in
        // either list.
        for (Long other : users.keySet()) {
            if (followers ? isFollowing(other, id) : isFollowing(id, other)) {
                result.add(other);
            }
        }
        return result;
    }
}
