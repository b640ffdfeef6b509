/*
 * Holds the Instagram API base address and the authorization and token paths. Its enums name
 * permission scopes, relationship actions and HTTP request methods.
 */
package com.dranorel.instagram.android.constants;

public class ApiConstants {

    public static final String BASE_URL = "https://api.instagram.com/";

    /**
     * Ends in "?" so that getCodeRequest can append query parameters directly.
     */
    public static final String API_AUTH_URL = BASE_URL + "oauth/authorize/?";

    public static final String URL_GET_TOKEN = "/oauth/access_token";

    public enum PERMISSIONS {

        BASIC,

        PUBLIC_CONTENT,

        FOLLOWER_LIST,

        COMMENTS,

        RELATIONSHIPS,

        LIKES
    }

    public enum RELATIONSHIP_ACTION {

        FOLLOW,

        UNFOLLOW,

        APPROVE,

        IGNORE
    }


    public enum REQUEST_METHOD {

        GET,

        POST,

        PUT,

        DELETE,

        HEAD
    }
}
