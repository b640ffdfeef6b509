/*
 * Sets up the app's back-end and third-party SDKs once per process and keeps the Application
 * reachable through App.instance. Parse's subclasses are registered, then Parse is configured from
 * string resources for app id, client key and server URL. Crashlytics, Answers, Parse's Facebook
 * and Twitter utilities, Branch, Twitter and InstagramManager follow.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.support.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.dranorel.instagram.android.InstagramManager
import com.parse.Parse
import com.parse.ParseFacebookUtils
import com.parse.ParseObject
import com.parse.ParseTwitterUtils
import com.lorvetor.tappandroid.DataObjects.AccountData
import com.lorvetor.tappandroid.DataObjects.Invitation
import com.lorvetor.tappandroid.DataObjects.Match
import com.lorvetor.tappandroid.DataObjects.Relationship
import com.lorvetor.tappandroid.DataObjects.Tapp
import com.lorvetor.tappandroid.DataObjects.User
import com.twitter.sdk.android.core.Twitter
import io.branch.referral.Branch
import io.fabric.sdk.android.Fabric

class App : MultiDexApplication() {
    companion object {
        /**
         * This is assigned first thing in onCreate, and only App can set it. Reading it earlier
         * throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Parse requires subclasses to be registered before Parse.initialize, so these calls must
        // stay above it.
        ParseObject.registerSubclass(User::class.java)
        ParseObject.registerSubclass(AccountData::class.java)
        ParseObject.registerSubclass(Invitation::class.java)
        ParseObject.registerSubclass(Match::class.java)
        ParseObject.registerSubclass(Relationship::class.java)
        ParseObject.registerSubclass(Tapp::class.java)

        Parse.initialize(Parse.Configuration.Builder(context)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build()
        )

        Fabric.with(this, Crashlytics())
        // Logs a Launch custom event once per process start.
        Answers.getInstance().logCustom(CustomEvent("Launch"))
        ParseFacebookUtils.initialize(this)
        ParseTwitterUtils.initialize("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET")

        Branch.getAutoInstance(this)
        Twitter.initialize(this)

        InstagramManager.init(this)
    }

    /**
     * This is the application itself, passed as the Context to Parse's configuration builder.
     */
    val context: Context
        get() = this
}
