package com.lorvetor.tappandroid

/**
 * Request code for phone permission requests; keep it distinct from other request codes.
 */
val REQUEST_PHONE_PERMISSIONS = 450
