/*
 * Declares a Retrofit GET that fetches up to 200 of a user's followers, without statuses.
 */
package com.lorvetor.tappandroid.Helpers.Twitter

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface FollowersService {
    @GET("/1.1/followers/list.json?count=200&skip_status=1")
    fun list(@Query("user_id") userId : Long): Call<UsersResponse>
}
