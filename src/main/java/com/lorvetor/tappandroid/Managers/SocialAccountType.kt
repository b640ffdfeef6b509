/*
 * Lists the social networks that a social account can belong to.
 */
package com.lorvetor.tappandroid.Managers

enum class SocialAccountType {
    FACEBOOK, TWITTER, INSTAGRAM, LINKEDIN, SNAPCHAT
}
