/*
 * Resolves the app's profile field keys from string resources and groups them into lists and maps:
 * which fields exist, their display titles, data types, icons, edit and view sets, required fields
 * and sample text. Every collection is a lazy property built on first read by turning resource ids
 * into their localized strings through App.instance, so App.instance must be ready before any of
 * them is touched. The resolved strings, not the ids, are the keys, so callers look up a field by
 * its string. The collections agree with each other only while they use the same key resources.
 */
package com.lorvetor.tappandroid.Helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.lorvetor.tappandroid.App
import com.lorvetor.tappandroid.R

object TappKeys {
    /**
     * Returns the string for any resource id through App.instance.resources; like any
     * Resources.getString call it throws if the id does not exist.
     */
    fun str(resource: Int): String {
        return App.instance.resources.getString(resource)
    }

    /**
     * Bitmaps are decoded once, on first read, and keyed by the resolved key string. The two phone
     * keys share one drawable, as do the two email keys, but decodeResource runs once per entry,
     * so each key holds its own Bitmap. Names, company, job title and image URL have no entry, so
     * get returns null for them.
     */
    val monochromeServiceIcons: Map<String, Bitmap> by lazy {
        mapOf(
            R.string.profileDataKeyFacebook to R.drawable.facebook_1,
            R.string.profileDataKeyInstagram to R.drawable.instagram_2,
            R.string.profileDataKeyLinkedIn to R.drawable.linkedin_3,
            R.string.profileDataKeyTwitter to R.drawable.twitter_1,
            R.string.profileDataKeySnapchat to R.drawable.snapchat_1,
            R.string.profileDataKeyWorkPhone to R.drawable.cellphone_2,
            R.string.profileDataKeyPersonalPhone to R.drawable.cellphone_2,
            R.string.profileDataKeyWorkEmail to R.drawable.email_2,
            R.string.profileDataKeyPersonalEmail to R.drawable.email_2,
        ).mapKeys { App.instance.context.getString(it.key) }
            .mapValues { BitmapFactory.decodeResource(App.instance.resources, it.value) }
    }

    /**
     * Twelve keys: the five social services, the four contact fields, full name, company and job
     * title. The separate name parts and the image URL are left out.
     */
    val profileDataKeys: List<String> by lazy {
        listOf(
            R.string.profileDataKeyFacebook,
            R.string.profileDataKeyTwitter,
            R.string.profileDataKeyLinkedIn,
            R.string.profileDataKeySnapchat,
            R.string.profileDataKeyInstagram,
            R.string.profileDataKeyPersonalEmail,
            R.string.profileDataKeyPersonalPhone,
            R.string.profileDataKeyWorkEmail,
            R.string.profileDataKeyWorkPhone,
            R.string.profileDataKeyFullName,
            R.string.profileDataKeyCompanyName,
            R.string.profileDataKeyJobTitle
        ).map { App.instance.context.getString(it) }
    }

    /**
     * Gives the display title for each of 18 keys; both the key id and the title id are resolved
     * to strings. The order written in mapOf is kept through mapKeys and mapValues, so iteration
     * follows it. If two key resources resolved to the same text, mapKeys would keep only the
     * later entry.
     */
    val profileDataTitles: Map<String, String> by lazy {
        mapOf(
            R.string.profileDataKeyFacebook to R.string.profileDataTitleFacebook,
            R.string.profileDataKeyTwitter to R.string.profileDataTitleTwitter,
            R.string.profileDataKeyLinkedIn to R.string.profileDataTitleLinkedIn,
            R.string.profileDataKeySnapchat to R.string.profileDataTitleSnapchat,
            R.string.profileDataKeyInstagram to R.string.profileDataTitleInstagram,
            R.string.profileDataKeyPersonalEmail to R.string.profileDataTitlePersonalEmail,
            R.string.profileDataKeyPersonalPhone to R.string.profileDataTitlePersonalPhone,
            R.string.profileDataKeyWorkEmail to R.string.profileDataTitleWorkEmail,
            R.string.profileDataKeyWorkPhone to R.string.profileDataTitleWorkPhone,
            R.string.profileDataKeyFullName to R.string.profileDataTitleFullName,
            R.string.profileDataKeyGivenName to R.string.profileDataTitleGivenName,
            R.string.profileDataKeyMiddleName to R.string.profileDataTitleMiddleName,
            R.string.profileDataKeyFamilyName to R.string.profileDataTitleFamilyName,
            R.string.profileDataKeyNamePrefix to R.string.profileDataTitleNamePrefix,
            R.string.profileDataKeyNameSuffix to R.string.profileDataTitleNameSuffix,
            R.string.profileDataKeyProfileImageUrl to R.string.profileDataTitleProfileImageUrl,
            R.string.profileDataKeyCompanyName to R.string.profileDataTitleCompanyName,
            R.string.profileDataKeyJobTitle to R.string.profileDataTitleJobTitle
        ).mapKeys { App.instance.context.getString(it.key) }
            .mapValues { App.instance.context.getString(it.value) }
    }

    /**
     * Holds the same 18 keys as profileDataTitles, each mapped to a ProfileDataType. Only the keys
     * are resolved; the enum values stay as written. Snapchat is SCREEN_NAME while the other four
     * services are SOCIAL_LOGIN, and company name and job title share NAME with the name parts.
     */
    val profileDataTypes: Map<String, ProfileDataType> by lazy {
        mapOf(
            R.string.profileDataKeyFacebook to ProfileDataType.SOCIAL_LOGIN,
            R.string.profileDataKeyTwitter to ProfileDataType.SOCIAL_LOGIN,
            R.string.profileDataKeyLinkedIn to ProfileDataType.SOCIAL_LOGIN,
            R.string.profileDataKeySnapchat to ProfileDataType.SCREEN_NAME,
            R.string.profileDataKeyInstagram to ProfileDataType.SOCIAL_LOGIN,
            R.string.profileDataKeyPersonalEmail to ProfileDataType.EMAIL,
            R.string.profileDataKeyPersonalPhone to ProfileDataType.PHONE,
            R.string.profileDataKeyWorkEmail to ProfileDataType.EMAIL,
            R.string.profileDataKeyWorkPhone to ProfileDataType.PHONE,
            R.string.profileDataKeyFullName to ProfileDataType.NAME,
            R.string.profileDataKeyGivenName to ProfileDataType.NAME,
            R.string.profileDataKeyMiddleName to ProfileDataType.NAME,
            R.string.profileDataKeyFamilyName to ProfileDataType.NAME,
            R.string.profileDataKeyNamePrefix to ProfileDataType.NAME,
            R.string.profileDataKeyNameSuffix to ProfileDataType.NAME,
            R.string.profileDataKeyProfileImageUrl to ProfileDataType.IMAGE,
            R.string.profileDataKeyCompanyName to ProfileDataType.NAME,
            R.string.profileDataKeyJobTitle to ProfileDataType.NAME,
        ).mapKeys { App.instance.context.getString(it.key) }
    }

    /**
     * Seventeen keys: every key in profileDataTitles except full name. The separate name parts and
     * the image URL come first, then the services, contact fields, company and job title.
     */
    val profileEditKeys: List<String> by lazy {
        listOf(
            R.string.profileDataKeyNamePrefix,
            R.string.profileDataKeyGivenName,
            R.string.profileDataKeyMiddleName,
            R.string.profileDataKeyFamilyName,
            R.string.profileDataKeyNameSuffix,
            R.string.profileDataKeyProfileImageUrl,

            R.string.profileDataKeyFacebook,
            R.string.profileDataKeyTwitter,
            R.string.profileDataKeyLinkedIn,
            R.string.profileDataKeySnapchat,
            R.string.profileDataKeyInstagram,
            R.string.profileDataKeyPersonalEmail,
            R.string.profileDataKeyPersonalPhone,
            R.string.profileDataKeyWorkEmail,
            R.string.profileDataKeyWorkPhone,
            R.string.profileDataKeyCompanyName,
            R.string.profileDataKeyJobTitle
        ).map { App.instance.context.getString(it) }
    }

    /**
     * Holds the same five service keys as socialKeys in a different order, with Instagram first
     * and LinkedIn last.
     */
    val profileViewKeys: List<String> by lazy {
        listOf(
            R.string.profileDataKeyInstagram,
            R.string.profileDataKeyFacebook,
            R.string.profileDataKeyTwitter,
            R.string.profileDataKeySnapchat,
            R.string.profileDataKeyLinkedIn
        ).map { App.instance.context.getString(it) }
    }

    /**
     * Three keys, each of which is also in textFieldKeys, so every required field is also a text
     * field.
     */
    val requiredKeys: List<String> by lazy {
        listOf(
            R.string.profileDataKeyGivenName,
            R.string.profileDataKeyFamilyName,
            R.string.profileDataKeyPersonalPhone
        ).map { App.instance.context.getString(it) }
    }

    /**
     * Has the same nine keys as monochromeServiceIcons. Facebook, Instagram, LinkedIn and Twitter
     * point at different drawables here, while the Snapchat, phone and email entries reuse the
     * monochrome map's drawables. Each is decoded separately on first read.
     */
    val serviceIcons: Map<String, Bitmap> by lazy {
        mapOf(
            R.string.profileDataKeyFacebook to R.drawable.facebook_2,
            R.string.profileDataKeyInstagram to R.drawable.instagram_3,
            R.string.profileDataKeyLinkedIn to R.drawable.linkedin_2,
            R.string.profileDataKeyTwitter to R.drawable.twitter_2,
            R.string.profileDataKeySnapchat to R.drawable.snapchat_1,
            R.string.profileDataKeyWorkPhone to R.drawable.cellphone_2,
            R.string.profileDataKeyPersonalPhone to R.drawable.cellphone_2,
            R.string.profileDataKeyWorkEmail to R.drawable.email_2,
            R.string.profileDataKeyPersonalEmail to R.drawable.email_2,
        ).mapKeys { App.instance.context.getString(it.key) }
            .mapValues { BitmapFactory.decodeResource(App.instance.resources, it.value) }
    }

    /**
     * Holds the five service keys, which are also the only keys with icons besides the four phone
     * and email keys.
     */
    val socialKeys: List<String> by lazy {
        listOf(
            R.string.profileDataKeyFacebook,
            R.string.profileDataKeyInstagram,
            R.string.profileDataKeyLinkedIn,
            R.string.profileDataKeyTwitter,
            R.string.profileDataKeySnapchat
        ).map { App.instance.context.getString(it) }
    }

    /**
     * Eight keys for text entry: given and family names, personal phone and email, company, job
     * title, work phone and work email. Full name, the other name parts, the image URL and the
     * services are not included.
     */
    val textFieldKeys: List<String> by lazy {
        listOf(
            R.string.profileDataKeyGivenName,
            R.string.profileDataKeyFamilyName,
            R.string.profileDataKeyPersonalPhone,
            R.string.profileDataKeyPersonalEmail,
            R.string.profileDataKeyCompanyName,
            R.string.profileDataKeyJobTitle,
            R.string.profileDataKeyWorkPhone,
            R.string.profileDataKeyWorkEmail
        ).map { App.instance.context.getString(it) }
    }

    /**
     * Sample text for each key; only the keys are resolved, and the text values are used as
     * written. This map also holds profileDataKeyPhoneNumber, which no other collection here uses.
     * It has no entries for the services or the image URL, so get returns null for those.
     */
    val textFieldPlaceholders: Map<String, String> by lazy {
        mapOf(
            R.string.profileDataKeyPersonalEmail to "mickey@domain.com",
            R.string.profileDataKeyPersonalPhone to "(808) 555-0131",
            R.string.profileDataKeyWorkEmail to "work@domain.com",
            R.string.profileDataKeyWorkPhone to "(808) 555-0104",
            R.string.profileDataKeyFullName to "Mickey Mcgoo",
            R.string.profileDataKeyGivenName to "Mickey",
            R.string.profileDataKeyMiddleName to "",
            R.string.profileDataKeyFamilyName to "Mcgoo",
            R.string.profileDataKeyNamePrefix to "",
            R.string.profileDataKeyNameSuffix to "",
            R.string.profileDataKeyCompanyName to "",
            R.string.profileDataKeyPhoneNumber to "(808) 555-0152",
            R.string.profileDataKeyJobTitle to ""
        ).mapKeys { App.instance.context.getString(it.key) }
    }
}
