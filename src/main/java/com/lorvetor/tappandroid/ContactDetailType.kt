/*
 * Row kinds that the contact sections switch on to choose a tap action.
 */
package com.lorvetor.tappandroid

enum class ContactDetailType {
    TEXT,
    PHONE,
    EMAIL,
    WEBSITE,
    ADDRESS,
    BUTTON_SMS,
    BUTTON_CALL
}
