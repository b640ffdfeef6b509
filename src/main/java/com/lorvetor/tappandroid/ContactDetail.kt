/*
 * One contact screen row: its kind, label, shown value and optional link.
 */
package com.lorvetor.tappandroid

data class ContactDetail(var type: ContactDetailType, var title: String?, var value: String?, var link: String?)
{

}
