/*
 * A contact's phone number with its label, type code and optional id.
 */
package com.lorvetor.tappandroid.Managers

data class ContactPhoneNumber(var number: String?, var label: String?, var type: Int?, var id: Long? = null)
