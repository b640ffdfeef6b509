/*
 * A contact's website address with its label, type code and optional id.
 */
package com.lorvetor.tappandroid.Managers

data class ContactWebsite(var address: String?, var label: String?, var type: Int?, var id: Long? = null)
