// Stand-in for the Crashlytics kit (com.crashlytics.sdk.android), which no registry serves:
// handed to Fabric.with at start; reports nothing anywhere.
package com.crashlytics.android;

/**
 * Empty, unlike the real kit, a Fabric Kit that offers static log and logException methods.
 */
public class Crashlytics {
}
