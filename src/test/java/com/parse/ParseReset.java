/*
 * Runs the SDK's own plugin reset hooks, then clears the Twitter and Facebook utilities'
 * initialized flags and the Twitter controller; call it before the App is created again.
 */
package com.parse;

/**
 * Robolectric creates the App again for every test in one process, where a phone creates it
 * once; this clears the Parse SDK's process-wide state so that App.onCreate can set it up again.
 */
public final class ParseReset {
    private ParseReset() {}

    public static void reset() {
        ParsePlugins.reset();
        ParseCorePlugins.getInstance().reset();
        ParseTwitterUtils.isInitialized = false;
        ParseTwitterUtils.controller = null;
        ParseFacebookUtils.isInitialized = false;
    }
}
