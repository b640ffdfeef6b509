package com.lorvetor.tappandroid.Onboarding

/**
 * Top-level constant, readable across the package without a class qualifier.
 */
val PICK_PROFILE_PHOTO = 0
