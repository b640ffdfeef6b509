/*
 * Keeps one process-wide session and one shared relationship adapter in static fields. init reads
 * the three meta-data strings and builds the session on the application context, so no activity is
 * retained. BaseAdapter's interceptor calls getSession on every request. Requests sent before init
 * therefore go out without a token, and calling init again swaps the session they read.
 */
package com.dranorel.instagram.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dranorel.instagram.android.endpoints.adapter.RelationshipAdapter;

/**
 * Entry point of the library. init must run once, from Application.onCreate, before any other
 * call; it reads the app's Instagram client from the manifest meta-data below and restores the
 * token saved by an earlier session.
 *
 * <meta-data android:name="com.dranorel.instagram.android.ClientId" android:value="..."/>
 * <meta-data android:name="com.dranorel.instagram.android.ClientSecret" android:value="..."/>
 * <meta-data android:name="com.dranorel.instagram.android.RedirectUri" android:value="..."/>
 */
public class InstagramManager {

    /**
     * These are the keys looked up in the application's meta-data Bundle. getString gives null for
     * any key the manifest lacks.
     */
    public static final String META_CLIENT_ID = "com.dranorel.instagram.android.ClientId";

    public static final String META_CLIENT_SECRET = "com.dranorel.instagram.android.ClientSecret";

    public static final String META_REDIRECT_URI = "com.dranorel.instagram.android.RedirectUri";

    private static InstagramSession session;

    private static RelationshipAdapter relationshipAdapter;

    public static void init(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The running app always finds itself.
        }
        // getApplicationInfo leaves metaData null when the manifest declares none. With an empty
        // Bundle, each getString below returns null instead of throwing.
        if (metaData == null) metaData = new Bundle();

        // Each call builds a new session, which rereads any stored token from preferences.
        session = new InstagramSession(context.getApplicationContext(),
                metaData.getString(META_CLIENT_ID),
                metaData.getString(META_CLIENT_SECRET),
                metaData.getString(META_REDIRECT_URI));
    }

    /**
     * Null until init has run.
     */
    public static InstagramSession getSession() {
        return session;
    }

    /**
     * Built on first use; its requests carry the session's token.
     */
    public static RelationshipAdapter getRelationshipAdapter() {
        // The adapter is built once and reused. It captures no token, because its interceptor
        // fetches the session per request, so a later login or logout needs no rebuild.
        if (relationshipAdapter == null) relationshipAdapter = new RelationshipAdapter();
        return relationshipAdapter;
    }
}
