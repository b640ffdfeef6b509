/*
 * Holds one social account for a user, with its kind of network.
 */
package com.lorvetor.tappandroid.Managers

data class SocialAccountDef (
    var key: String,
    var userId: String?,
    var userName: String?,
    var link: String?,
    var type: SocialAccountType
)
