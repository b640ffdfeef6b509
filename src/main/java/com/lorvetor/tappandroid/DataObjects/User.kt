/*
 * Maps a Parse user record onto typed properties, each stored under a key of the same name, with
 * setters that remove the key when given null. fetchAccountData and doAccountData together hand
 * the caller this user's AccountData. They fetch an existing link, or else create an AccountData
 * that only this user may read or write, link it and save the user. The companion returns the
 * logged-in user when it is of this class.
 */
package com.lorvetor.tappandroid.DataObjects

import com.parse.ParseACL
import com.parse.ParseClassName
import com.parse.ParseUser
import com.lorvetor.tappandroid.Helpers.putOrRemove

@ParseClassName("_User")
class User: ParseUser() {

    /**
     * Typed nullable, but the getter goes through getBoolean, which returns a primitive, so null
     * only matters to the setter, which removes the key.
     */
    var filledInProfile: Boolean?
        get() = getBoolean("filledInProfile")
        set(value) = putOrRemove("filledInProfile", value)

    var isNewUser: Boolean?
        get() = getBoolean("isNewUser")
        set(value) = putOrRemove("isNewUser", value)

    /**
     * As with the booleans, getInt yields a primitive, so reads never give null.
     */
    var beaconMajor: Int?
        get() = getInt("beaconMajor")
        set(value) = putOrRemove("beaconMajor", value)

    var beaconMinor: Int?
        get() = getInt("beaconMinor")
        set(value) = putOrRemove("beaconMinor", value)

    // Links
    var accountData: AccountData?
        get() = getParseObject("accountData") as? AccountData
        set(value) = putOrRemove("accountData", value)

    /**
     * Three cases: no link and no id saves first, then builds the link; no link but an id builds
     * it at once; an existing link is refreshed from the server.
     */
    fun fetchAccountData(completion: (AccountData?) -> (Unit)) {
        // An unsaved user has no object id yet, so save it before linking account data
        if (accountData == null && (objectId ?: "").isBlank()) {
            saveInBackground() {
                doAccountData(completion)
            }
        } else {
            if (accountData == null) {
                doAccountData(completion)
            } else {
                accountData?.fetchInBackground<AccountData> { acctData, _ ->
                    completion(acctData)
                }
            }
        }
    }

    /**
     * Refetches an existing link; otherwise creates, links and saves a new AccountData, so
     * completion runs once either way.
     */
    fun doAccountData(completion: (AccountData?) -> (Unit)) {
        if (accountData != null) {
            accountData?.fetchInBackground<AccountData> { acctData, _ ->
                completion(acctData)
            }
        } else {
            val data = AccountData()
            with (data) {
                val acl = ParseACL()
                // Public read is off, so only this user reads and writes the record.
                acl.setPublicReadAccess(false)
                acl.setReadAccess(this@User, true)
                acl.setWriteAccess(this@User, true)
                setACL(acl)

                // Back-link from the account data to its owner.
                user = this@User
            }
            accountData = data
            // Saving the user stores the new accountData link; a failed save hands on null.
            saveInBackground {
                completion(if (it == null) accountData else null)
            }
        }
    }

    companion object {
        fun getCurrentUser(): User? {
            return ParseUser.getCurrentUser() as? User
        }

        /**
         * The JVM name keeps this getter from clashing with the getCurrentUser() function above.
         */
        val currentUser: User?
            @JvmName("currentUserValue") get() = getCurrentUser()
    }
}
