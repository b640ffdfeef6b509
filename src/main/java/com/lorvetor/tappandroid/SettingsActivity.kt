package com.lorvetor.tappandroid

/**
 * This is declared at top level, so any file can use it by name.
 */
val PICK_PROFILE_PHOTO = 0;
