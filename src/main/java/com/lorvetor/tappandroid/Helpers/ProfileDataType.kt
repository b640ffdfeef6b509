package com.lorvetor.tappandroid.Helpers

/**
 * Kinds of profile data, from social login to profile image.
 */
enum class ProfileDataType {
    SOCIAL_LOGIN,
    NAME,
    PHONE,
    EMAIL,
    SCREEN_NAME,
    IMAGE
}
