// Stand-in for Twitter Kit's User model (com.twitter.sdk.android.core.models), which no registry
// serves: the user id as a string, read from the "id_str" of a user object.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * Twitter Kit's User carries many more fields, such as id, name and screenName; only idStr is
 * here.
 */
public class User {

    @SerializedName("id_str")
    public String idStr;
}
