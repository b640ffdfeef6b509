/*
 * Names the shared-preferences file and the key used to store the token.
 */
package com.dranorel.instagram.android.constants;

public class SharedPreferencesConstants {

    public static final String PREFERENCE_NAME = "INSTAGRAM_PREFERENCES";

    public static final String TOKEN_KEY = "TOKEN_KEY";
}
