/*
 * Holds one postal address of a contact; a null id makes the save step insert a new provider row
 * rather than update one.
 */
package com.lorvetor.tappandroid.Managers

data class ContactAddress(
    var formattedAddress: String?,
    var label: String?,
    var type: Int?,
    var street: String?,
    var poBox: String?,
    var neighborhood: String?,
    var city: String?,
    var region: String?,
    var postCode: String?,
    var country: String?,
    var id: Long? = null
)
