/*
 * Gson model of a paged user-list response, holding the users plus numeric and string cursors for
 * neighbouring pages.
 */
package com.lorvetor.tappandroid.Helpers.Twitter

import com.google.gson.annotations.SerializedName
import com.twitter.sdk.android.core.models.User

class UsersResponse{

    @SerializedName("previous_cursor")
    var previousCursor: Long? = null
    @SerializedName("next_cursor")
    var nextCursor: Long? = null
    @SerializedName("previous_cursor_str")
    var previousCursorString: String? = null
    @SerializedName("next_cursor_str")
    var nextCursorString: String? = null
    /**
     * Stays null when the response has no users field.
     */
    @SerializedName("users")
    val users: List<User>? = null

}
