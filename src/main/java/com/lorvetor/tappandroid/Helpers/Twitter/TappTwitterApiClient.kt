/*
 * Extends the Twitter SDK client, bound to one session, so both follower and friend Retrofit
 * services are built from it.
 */
package com.lorvetor.tappandroid.Helpers.Twitter

import com.twitter.sdk.android.core.TwitterApiClient
import com.twitter.sdk.android.core.TwitterSession

class TappTwitterApiClient : TwitterApiClient {
    constructor(session: TwitterSession) : super(session)

    /**
     * Each read goes through getService with the interface class.
     */
    val followersService: FollowersService
        get() = getService(FollowersService::class.java)

    val friendsService : FriendsService
        get() = getService(FriendsService::class.java)
}
