/*
 * Names the kinds of section the contact editor builds, one for each group.
 */
package com.lorvetor.tappandroid

enum class EditSectionType {
    EDITSECTION_MAIN,
    EDITSECTION_PHONE,
    EDITSECTION_EMAIL,
    EDITSECTION_WEBSITE,
    EDITSECTION_ADDRESS,
    EDITSECTION_NOTES
}
