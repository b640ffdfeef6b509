/*
 * Declares Retrofit calls that list up to 200 accounts a user follows, follow a user, and look up
 * the session's friendship with a user.
 */
package com.lorvetor.tappandroid.Helpers.Twitter

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FriendsService {
    @GET("/1.1/friends/list.json?count=200&skip_status=1")
    fun list(@Query("user_id") userId : Long): Call<UsersResponse>

    @POST("/1.1/friendships/create.json")
    fun followUser(@Query("user_id") userId : Long) : Call<ResponseBody>

    /**
     * The lookup body comes back as raw ResponseBody, so callers must parse it themselves.
     */
    @GET("/1.1/friendships/lookup.json")
    fun checkIfFollowing(@Query("user_id") userId : Long) : Call<ResponseBody>
}
