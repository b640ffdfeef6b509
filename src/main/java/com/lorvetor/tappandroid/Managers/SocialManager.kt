/*
 * Connects the current user's account to Facebook, Twitter, LinkedIn, Instagram and Snapchat,
 * stores each service's IDs and tokens in the user's AccountData, and answers follow and
 * friendship queries through the SDK sessions. A doXLogin method stores the caller's completion in
 * loginCallback and the Activity in activeActivity, then starts the SDK flow. Facebook, Twitter
 * and LinkedIn results rely on the host Activity forwarding onActivityResult to
 * handleActivityResult. On success the account fields and key lists are updated, the account is
 * saved in the background, and loginCallback runs on the UI thread. logOutFrom clears those
 * fields, and recoverSocialLinks rebuilds SDK sessions from them.
 */
package com.lorvetor.tappandroid.Managers

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.util.Log
import android.widget.EditText
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.FacebookSdk.getApplicationContext
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.linkedin.platform.APIHelper
import com.linkedin.platform.LISessionManager
import com.linkedin.platform.errors.LIApiError
import com.linkedin.platform.errors.LIAuthError
import com.linkedin.platform.listeners.ApiListener
import com.linkedin.platform.listeners.ApiResponse
import com.linkedin.platform.listeners.AuthListener
import com.linkedin.platform.utils.Scope
import com.dranorel.instagram.android.InstagramManager
import com.dranorel.instagram.android.callback.InstagramCallback
import com.dranorel.instagram.android.endpoints.responses.AuthResponse
import com.dranorel.instagram.android.endpoints.responses.RelationshipResponse
import com.parse.ParseCloud
import com.parse.ParseObject
import com.lorvetor.tappandroid.DataObjects.AccountData
import com.lorvetor.tappandroid.DataObjects.Invitation
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.Twitter.TappTwitterApiClient
import com.lorvetor.tappandroid.Helpers.Twitter.UsersResponse
import com.lorvetor.tappandroid.Helpers.toList
import com.lorvetor.tappandroid.Helpers.toPxFromDp
import com.lorvetor.tappandroid.R
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import java.lang.ref.WeakReference
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

object SocialManager {

    /**
     * Completion of the login in progress. Every doXLogin method except the two LoginOnly ones
     * sets it, and each call replaces it. If two logins overlap, both results go to the later
     * caller's completion.
     */
    var loginCallback: ((serviceID: String?, successful: Boolean) -> Unit)? = null
    /**
     * Receives the Facebook result only in facebookMode 1, with the current token and the raw
     * Graph JSON. It is never told of a cancel or an SDK error, which go to loginCallback instead.
     */
    var facebookLoginCallback: ((accessToken: AccessToken?, userData: JSONObject?, successful: Boolean) -> Unit)? = null

    /**
     * Registered with LoginManager once in init. Facebook login results reach the callback in
     * setUpFacebook only when handleActivityResult passes them to this manager.
     */
    var facebookCallbackManager = CallbackManager.Factory.create()
    /**
     * One client is shared by both Twitter login methods, so its onActivityResult call in
     * handleActivityResult serves whichever authorize call is pending.
     */
    val twitterAuthClient = TwitterAuthClient()

    /**
     * Held weakly so that this process-wide object does not keep a finished Activity alive. The
     * Facebook, Twitter, LinkedIn and Instagram success paths read it again when the result
     * arrives. If the Activity has been collected by then, the account is not saved and
     * loginCallback is not called.
     */
    var activeActivity: WeakReference<Activity>? = null

    /**
     * Set just before a Facebook login starts, but read only when the Graph response arrives. A
     * second call to either Facebook login method while one is pending therefore changes where the
     * earlier result goes.
     */
    var facebookMode = 0 // 0 - normal --- 1 - just login

    /**
     * Runs once, on first access to the object, so the Facebook callback is registered before any
     * login method can run.
     */
    init {
        setUpFacebook()
    }

    private fun setUpFacebook() {
        // One callback serves both Facebook modes. Which caller hears the result is decided by
        // facebookMode only after the Graph request below returns.
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult?) {

                        // The SDK has already made the new login's token current, so the token is
                        // read from there rather than from result.
                        val token = AccessToken.getCurrentAccessToken()

                        // Asks the Graph API for the profile fields. Email is present only when
                        // the user granted the email permission, hence the has() checks below.
                        GraphRequest.newGraphPathRequest(
                                token,
                                "me?fields=name,id,first_name,last_name,email"
                        ) { response ->
                            var userName = ""
                            var userEmail = ""

                            // If the response carries no JSON, response.jsonObject is null and the
                            // access throws. The catch then leaves both values as empty strings.
                            // In mode 0 those empty strings are written to the account while the
                            // token fields are still filled from the SDK token, so
                            // facebookFullName becomes "".
                            try {
                                if (response.jsonObject.has("name")) {
                                    userName = response.jsonObject.getString("name")
                                }
                                if (response.jsonObject.has("email")) {
                                    userEmail = response.jsonObject.getString("email")
                                }
                            } catch (e: Exception) {}


                            /*
                                facebookMode == 0 --> normal operation, the account data is updated
                                facebookMode == 1 --> login only, the result goes to facebookLoginCallback
                             */
                            if (facebookMode == 0) {
                                // With no current user or no account data, every write below is
                                // skipped by the safe calls. The save is skipped too, so
                                // loginCallback is not called, yet the Answers event is still
                                // logged.
                                val user = User.currentUser
                                val account = user?.accountData
                                account?.facebookFullName = userName
                                account?.facebookEmail = userEmail
                                account?.facebookID = token.userId
                                account?.facebookToken = token.token
                                account?.facebookTokenExpiration = token.expires

                                val activity = activeActivity?.get()

                                if (activity != null) {

                                    // Captured before the save; the callback reports success only
                                    // when neither the Graph request nor the save failed.
                                    val error = response.error

                                    // addUnique appends the Facebook key only if the list lacks
                                    // it, so a repeat login leaves a single entry. Both
                                    // personalKeys and shownPersonalKeys receive the key.
                                    account?.addUnique("personalKeys", activity.getString(R.string.profileDataKeyFacebook))
                                    account?.addUnique("shownPersonalKeys", activity.getString(R.string.profileDataKeyFacebook))
                                    // The outcome is reported only after the save finishes, so
                                    // loginCallback never sees success for data that failed to
                                    // persist.
                                    account?.saveInBackground { saveError ->

                                        // back on ui thread
                                        activity.runOnUiThread {
                                            if (error == null && saveError == null) {
                                                loginCallback?.invoke(token.userId,true)
                                            } else {
                                                loginCallback?.invoke(null,false)
                                            }
                                        }

                                    }
                                }

                                // Logged once per Graph response in mode 0, whether or not the
                                // save runs or succeeds.
                                Answers.getInstance().logCustom(CustomEvent("Connected_Service")
                                        .putCustomAttribute("service","facebook"))
                            } else {
                                // Mode 1 writes nothing to the account. It passes true whenever
                                // the Graph request completes, and the JSON argument is null if
                                // the response carried none, so the receiver must check the fields
                                // itself.
                                facebookLoginCallback?.invoke(AccessToken.getCurrentAccessToken(), response.jsonObject,true)
                            }

                        }.executeAsync()
                    }

                    // A cancelled Facebook login is reported only to loginCallback, in either
                    // mode.
                    override fun onCancel() {
                        loginCallback?.invoke(null,false)
                    }

                    // The dialog needs a live Activity. If the Activity has been collected, only
                    // the failure callback runs.
                    override fun onError(error: FacebookException?) {
                        activeActivity?.get()?.let {
                            AlertDialog.Builder(it).setMessage("There was a problem logging you in: ${(error?.localizedMessage ?: "")}").setNeutralButton("OK", null).create().show()
                        }
                        loginCallback?.invoke(null,false)

                    }
                })
    }

    /**
     * Dispatches on the service key strings from resources. A key that matches none of the five
     * does nothing, and completion is never called.
     */
    fun doSocialLogin(service: String, activity: Activity, completion: (serviceID: String?, successful: Boolean) -> Unit) {
        if (service == activity.getString(R.string.profileDataKeyFacebook)) {
            doFacebookLogin(activity,completion)
        } else if (service == activity.getString(R.string.profileDataKeyTwitter)) {
            doTwitterLogin(activity,completion)
        } else if (service == activity.getString(R.string.profileDataKeyInstagram)) {
            doInstagramLogin(activity,completion)
        } else if (service == activity.getString(R.string.profileDataKeyLinkedIn)) {
            doLinkedInLogin(activity,completion)
        } else if (service == activity.getString(R.string.profileDataKeySnapchat)) {
            doSnapchatLogin(activity,completion)
        }
    }

    /**
     * Logs out any existing Facebook token first, so the login starts from no token. It requests
     * email, public_profile and user_friends; checkIfFriendsOnFacebook queries the me/friends
     * edge.
     */
    fun doFacebookLogin(activity: Activity, completion: (serviceID: String?, successful: Boolean) -> Unit) {

        this.activeActivity = WeakReference<Activity>(activity)
        loginCallback = completion
        facebookMode = 0

        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, arrayListOf("email","public_profile","user_friends"))
    }

    /**
     * Same flow in mode 1: the result goes to facebookLoginCallback and the account is not
     * touched. loginCallback is not replaced, so a cancel or error still reaches the last
     * normal-mode completion, if there is one.
     */
    fun doFacebookLoginOnly(activity: Activity, completion: (accessToken: AccessToken?, userData: JSONObject?, successful: Boolean) -> Unit) {

        this.activeActivity = WeakReference<Activity>(activity)
        facebookLoginCallback = completion
        facebookMode = 1

        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, arrayListOf("email","public_profile","user_friends"))
    }

    /**
     * Must be called from the host Activity's onActivityResult. Every result is given to all three
     * SDKs, and each is left to pick out its own request code.
     */
    fun handleActivityResult(activity: Activity, requestCode: Int, responseCode: Int, intent: Intent?) {
        facebookCallbackManager.onActivityResult(requestCode, responseCode, intent)
        twitterAuthClient.onActivityResult(requestCode, responseCode, intent)
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(activity,requestCode,responseCode,intent)
    }

    /**
     * Authorizes with Twitter and hands the raw session to completion. It does not touch the
     * account, loginCallback or activeActivity. A success with no session data is reported as
     * failure.
     */
    fun doTwitterLoginOnly(activity: Activity, completion:(session: TwitterSession?, successful: Boolean) -> Unit) {
        twitterAuthClient.authorize(activity, object :Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>?) {

                val session = result?.data

                if (session != null) {

                    completion(session,true)
                } else {

                    completion(null,false)
                }

            }

            override fun failure(exception: TwitterException?) {
                completion(null,false)
            }

        })
    }

    /**
     * Stores the user ID as a string, the screen name, the token and the secret on the account.
     * These are the four fields recoverSocialLinks checks before it rebuilds the Twitter session.
     */
    fun doTwitterLogin(activity: Activity, completion: (serviceID: String?, successful: Boolean) -> Unit) {

        this.activeActivity = WeakReference<Activity>(activity)
        this.loginCallback = completion

        twitterAuthClient.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>?) {

                val session = result?.data

                if (session != null) {

                    val user : User? = User.currentUser
                    val account = user?.accountData
                    account?.twitterID = session.userId.toString()
                    account?.twitterScreenName = session.userName
                    account?.twitterAuthToken = session.authToken.token
                    account?.twitterAuthTokenSecret = session.authToken.secret
                    account?.addUnique("personalKeys",activity.getString(R.string.profileDataKeyTwitter))
                    account?.addUnique("shownPersonalKeys",activity.getString(R.string.profileDataKeyTwitter))

                    // Saves and reports only while the stored Activity is alive. The completion
                    // receives the screen name, not the numeric user ID, as serviceID.
                    activeActivity?.get()?.let { currentActivity ->
                        account?.saveInBackground { saveError ->
                            currentActivity.runOnUiThread {
                                if (saveError == null) loginCallback?.invoke(session.userName, true) else loginCallback?.invoke(null, false)
                            }
                        }
                    }

                    // Logged on every successful authorization, even when the save is skipped.
                    Answers.getInstance().logCustom(CustomEvent("Connected_Service").putCustomAttribute("service", "twitter"))

                } else {

                    loginCallback?.invoke(null, false)
                }
            }

            override fun failure(exception: TwitterException?) {

                activeActivity?.get()?.let {
                    // Shown only while the stored Activity is alive, but built from the activity
                    // parameter captured by this callback.
                    AlertDialog.Builder(activity).setMessage("There was a problem logging you in: ${(exception?.localizedMessage ?: "")}").setNeutralButton("OK", null).create().show()
                }

                loginCallback?.invoke(null, false)
            }
        })
    }

    /**
     * The LinkedIn flow has two stages. First the SDK authorizes with the basic-profile and email
     * scopes, then a profile request fills the account. A failure at either stage reports false to
     * loginCallback.
     */
    fun doLinkedInLogin(activity: Activity, completion: (serviceID: String?, successful: Boolean) -> Unit) {

        this.activeActivity = WeakReference<Activity>(activity)
        this.loginCallback = completion

        val scope = Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS)

        LISessionManager.getInstance(getApplicationContext()).init(activity, scope, object : AuthListener {
            override fun onAuthSuccess() {

                // After authorization the SDK session holds the access token. Its value is kept
                // here so it can be saved with the profile fields below.
                val session = LISessionManager.getInstance(getApplicationContext()).session

                val accessToken =  session.accessToken

                val accessTokenValue = accessToken.value

                // load some account information
                activeActivity?.get()?.let {

                    // If the Activity has gone before authorization returns, no profile request is
                    // made and loginCallback is never called.
                    val apiHelper = APIHelper.getInstance(getApplicationContext())

                    // The field selectors in parentheses limit the response to these fields. The
                    // parsing below reads them back under camelCase keys such as firstName and
                    // emailAddress.
                    val url = "https://api.linkedin.com/v1/people/~:(id,email-address,picture-url,public-profile-url,first-name,last-name)"

                    apiHelper.getRequest(it, url, object : ApiListener {
                        override fun onApiSuccess(result: ApiResponse?) {

                            // A missing result or a body without JSON becomes null and is reported
                            // as failure.
                            val responseObject = result?.getResponseDataAsJson() ?: null

                            if (responseObject != null) {

                                var firstName = ""
                                var lastName = ""
                                var userID = ""
                                var userEmail = ""
                                var publicProfileURL = ""

                                // Each field is optional and defaults to the empty string. If a
                                // getString throws, the fields not yet read keep their defaults.
                                try {
                                    if (responseObject.has("firstName")){
                                        firstName = responseObject.getString("firstName")
                                    }
                                    if (responseObject.has("id")) {
                                        userID = responseObject.getString("id")
                                    }
                                    if (responseObject.has("lastName")){
                                        lastName = responseObject.getString("lastName")
                                    }
                                    if (responseObject.has("emailAddress")){
                                        userEmail = responseObject.getString("emailAddress")
                                    }
                                    if (responseObject.has("publicProfileUrl")) {
                                        publicProfileURL = responseObject.getString("publicProfileUrl")
                                    }
                                } catch (e: Exception) {}

                                val user = User.currentUser
                                val account = user?.accountData
                                // Built from both parts even when they are empty. With no names
                                // returned it is a single space, and with only firstName "Sam" it
                                // is "Sam ".
                                account?.linkedInFullName = firstName + " " + lastName
                                account?.linkedInID = userID
                                account?.linkedInToken = accessTokenValue
                                account?.linkedInPublicProfileURL = publicProfileURL

                                // LinkedIn goes into professionalKeys and shownProfessionalKeys,
                                // whereas Facebook, Twitter and Instagram use the personal lists.
                                activeActivity?.get()?.let { apiActivity ->
                                    account?.addUnique("professionalKeys",apiActivity.getString(R.string.profileDataKeyLinkedIn))
                                    account?.addUnique("shownProfessionalKeys",apiActivity.getString(R.string.profileDataKeyLinkedIn))

                                    account?.saveInBackground { saveError ->

                                        apiActivity.runOnUiThread {
                                            // Reports the LinkedIn member ID, which is an empty
                                            // string if the profile had no id.
                                            if (saveError == null) loginCallback?.invoke(userID,true) else loginCallback?.invoke(null,false)
                                        }
                                    }
                                }

                                // Logged once the profile arrives, whether or not the save runs.
                                Answers.getInstance().logCustom(CustomEvent("Connected_Service")
                                        .putCustomAttribute("service","linkedin"))

                            } else {
                                loginCallback?.invoke(null,false)
                            }
                        }

                        // A failed profile request reports false even though authorization
                        // succeeded, and the token is not stored on the account.
                        override fun onApiError(error: LIApiError?) {

                            activeActivity?.get()?.let {
                                AlertDialog.Builder(activity).setMessage("There was a problem logging you in: ${(error?.localizedMessage ?: "")}").setNeutralButton("OK", null).create().show()
                            }

                            loginCallback?.invoke(null,false)
                        }

                    })
                }
            }

            // Authorization failed: nothing is stored and loginCallback receives false.
            override fun onAuthError(error: LIAuthError?) {
                activeActivity?.get()?.let {
                    AlertDialog.Builder(activity).setMessage("There was a problem logging you in: ${(error?.toString() ?: "")}").setNeutralButton("OK", null).create().show()
                }

                loginCallback?.invoke(null,false)
            }

        }, true)
    }

    /**
     * Requests the basic and public_content scopes, then stores the user ID, username and token.
     * The completion receives the username as serviceID.
     */
    fun doInstagramLogin(activity: Activity, completion: (serviceID: String?, successful: Boolean) -> Unit) {

        this.activeActivity = WeakReference<Activity>(activity)
        this.loginCallback = completion

        val scope = arrayOf("basic", "public_content")

        InstagramManager.getSession().login(activity, scope, object : InstagramCallback {
            override fun onSuccess(authResponse: AuthResponse?) {

                val userName: String

                if (authResponse != null) {
                    val userID = authResponse.getUser().id
                    userName = authResponse.getUser().username
                    val accessToken = authResponse.getAccessToken()

                    val user = User.currentUser
                    val account = user?.accountData
                    account?.instagramID = userID
                    account?.instagramUsername = userName
                    account?.instagramToken = accessToken

                    // Shadows the activity parameter with the stored weak reference, so a
                    // collected Activity skips both the save and the callback.
                    val activity = activeActivity?.get()

                    if (activity != null) {
                        account?.addUnique("personalKeys",activity.getString(R.string.profileDataKeyInstagram))
                        account?.addUnique("shownPersonalKeys",activity.getString(R.string.profileDataKeyInstagram))
                        account?.saveInBackground { saveError ->

                            activity.runOnUiThread {
                                if (saveError == null) loginCallback?.invoke(userName,true) else loginCallback?.invoke(null,false)
                            }
                        }
                    }

                    // Logged for every non-null auth response, even when the save is skipped.
                    Answers.getInstance().logCustom(CustomEvent("Connected_Service")
                            .putCustomAttribute("service","instagram"))

                } else {
                    loginCallback?.invoke(null,false)
                }
            }

            // No dialog is shown here, unlike Twitter and LinkedIn; only loginCallback is told.
            override fun onFailure(e: Throwable?) {
                loginCallback?.invoke(null,false)
            }
        })
    }

    /**
     * Makes no SDK or network call: the username is typed into a dialog and passed to
     * loginCallback. Nothing is written to the account here, so snapchatUsername is stored outside
     * this method, if at all.
     */
    fun doSnapchatLogin(activity: Activity, completion: (serviceID: String?, successful: Boolean) -> Unit) {

        this.activeActivity = WeakReference<Activity>(activity)
        this.loginCallback = completion

        val context = activity

        val alert = AlertDialog.Builder(context)

        alert.setTitle("Snapchat")
        alert.setMessage("Enter your Snapchat username")

        // Set an EditText view to get user input
        val input = EditText(context)
        input.setHint("username")
        // Removes the field's default background drawable so only the hint and the text show in
        // the dialog.
        input.background = null
        // Insets of 24 dp left and right and 16 dp top and bottom, converted to pixels for the
        // display's density.
        input.setPadding(24.toPxFromDp(context), 16.toPxFromDp(context), 24.toPxFromDp(context), 16.toPxFromDp(context))
        alert.setView(input)

        // OK reports success with whatever text was entered, including an empty string, so an
        // empty name must be rejected by the caller.
        alert.setPositiveButton("OK") {dialog, whichButton ->
            loginCallback?.invoke(input.text.toString(),true)
            Answers.getInstance().logCustom(CustomEvent("Connected_Service")
                    .putCustomAttribute("service","snapchat"))
        }

        // Only this button reports failure. Dismissing the dialog by the back key or an outside
        // tap presses neither button, so loginCallback is not invoked.
        alert.setNegativeButton("Cancel") {dialog, whichButton ->
            loginCallback?.invoke(null,false)
        }

        alert.show()
    }

    /**
     * The service string is used directly as a field key on AccountData. Connected means the
     * account's data is loaded and that field holds a non-empty string. A field holding "" or null
     * gives false, and so does an account whose data has not been fetched.
     */
    fun isUserConnectedTo(service: String): Boolean {
        val account = User.currentUser?.accountData

        if (account != null && account.isDataAvailable && account.getString(service) != null && account.getString(service).count() > 0) {
            return true
        } else {
            return false
        }
    }

    /**
     * Maps each enum case to the same resource key that doSocialLogin dispatches on. The Facebook
     * SDK's application context is used, so that SDK must be initialized before this is called.
     */
    fun isUserConnectedTo(service: SocialAccountType): Boolean {

        when (service) {
            SocialAccountType.FACEBOOK -> {
                return isUserConnectedTo(FacebookSdk.getApplicationContext().getString(R.string.profileDataKeyFacebook))
            }
            SocialAccountType.TWITTER -> {
                return isUserConnectedTo(FacebookSdk.getApplicationContext().getString(R.string.profileDataKeyTwitter))
            }
            SocialAccountType.LINKEDIN -> {
                return isUserConnectedTo(FacebookSdk.getApplicationContext().getString(R.string.profileDataKeyLinkedIn))
            }
            SocialAccountType.INSTAGRAM -> {
                return isUserConnectedTo(FacebookSdk.getApplicationContext().getString(R.string.profileDataKeyInstagram))
            }
            SocialAccountType.SNAPCHAT -> {
                return isUserConnectedTo(FacebookSdk.getApplicationContext().getString(R.string.profileDataKeySnapchat))
            }
        }
    }

    /**
     * Returns the string form that doSocialLogin, logOutFrom and isUserConnectedTo(String) compare
     * against.
     */
    fun stringFor(service: SocialAccountType): String {
        when (service) {
            SocialAccountType.FACEBOOK -> {
                return FacebookSdk.getApplicationContext().getString(R.string.profileDataKeyFacebook)
            }
            SocialAccountType.TWITTER -> {
                return FacebookSdk.getApplicationContext().getString(R.string.profileDataKeyTwitter)
            }
            SocialAccountType.LINKEDIN -> {
                return FacebookSdk.getApplicationContext().getString(R.string.profileDataKeyLinkedIn)
            }
            SocialAccountType.INSTAGRAM -> {
                return FacebookSdk.getApplicationContext().getString(R.string.profileDataKeyInstagram)
            }
            SocialAccountType.SNAPCHAT -> {
                return FacebookSdk.getApplicationContext().getString(R.string.profileDataKeySnapchat)
            }
        }
    }

    /**
     * Completion(false) is called when there is no account or the save fails. If the fetch yields
     * no account, completion is never called.
     */
    fun logOutFrom(service: String, activity: Activity, completion: (successful: Boolean) -> Unit) {

        val account = User.currentUser?.accountData

        if (account == null) {
            completion(false)
            return
        }

        // Fetches the account first if its data is not loaded, so the clears below act on loaded
        // fields. parseException is not inspected. Keys added to the key lists at login are not
        // removed here.
        account.fetchIfNeededInBackground<AccountData> { account, parseException ->
            if (account != null) {

                if (service == activity.getString(R.string.profileDataKeyFacebook)) {

                    // Also ends the Facebook SDK session, so AccessToken.getCurrentAccessToken()
                    // returns null afterwards and checkIfFriendsOnFacebook makes no request.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut()
                    }

                    account.facebookTokenExpiration = null
                    account.facebookToken = null
                    account.facebookID = null
                    account.facebookEmail = null
                    account.facebookFullName = null

                    Answers.getInstance().logCustom(CustomEvent("Disconnected_Service").putCustomAttribute("service", "facebook"))

                } else if (service == activity.getString(R.string.profileDataKeyTwitter)) {

                    // Only the stored fields are cleared. The Twitter SDK's active session is left
                    // in place, so the Twitter query methods in this object still find a session.
                    account.twitterAuthToken = null
                    account.twitterScreenName = null
                    account.twitterID = null

                    account.twitterAuthTokenSecret = null

                    Answers.getInstance().logCustom(CustomEvent("Disconnected_Service").putCustomAttribute("service", "twitter"))

                } else if (service == activity.getString(R.string.profileDataKeyInstagram)) {

                    // Ends the Instagram session as well as clearing the stored fields.
                    InstagramManager.getSession().logout()

                    account.instagramToken = null
                    account.instagramID = null
                    account.instagramUsername = null

                    Answers.getInstance().logCustom(CustomEvent("Disconnected_Service").putCustomAttribute("service", "instagram"))

                } else if (service == activity.getString(R.string.profileDataKeyLinkedIn)) {

                    // Clears the LinkedIn SDK session as well as the stored fields.
                    LISessionManager.getInstance(getApplicationContext()).clearSession()

                    account.linkedInFullName = null
                    account.linkedInToken = null
                    account.linkedInID = null
                    account.linkedInPublicProfileURL = null

                    Answers.getInstance().logCustom(CustomEvent("Disconnected_Service").putCustomAttribute("service", "linkedin"))

                } else if (service == activity.getString(R.string.profileDataKeySnapchat)) {

                    // Snapchat has no SDK session, so only the stored username is cleared.
                    account.snapchatUsername = null

                    Answers.getInstance().logCustom(CustomEvent("Disconnected_Service").putCustomAttribute("service", "snapchat"))
                }

                // Reached for any service string, including an unmatched one. Completion reports
                // whether the save succeeded.
                account.saveInBackground {
                    // it is the error from the save, and null means success.
                    completion(it == null)
                }
            }
        }
    }

    /**
     * Rebuilds each SDK's session from stored tokens so API calls work without a new login. A
     * service whose required fields are null or blank is skipped. Completion follows at once.
     */
    fun recoverSocialLinks(accountData: AccountData, activity: Activity, completion: (successful: Boolean) -> Unit) {

        // Recover Twitter
        if (!(accountData.twitterAuthToken?.isNullOrBlank() ?: true) && !(accountData.twitterID?.isNullOrBlank() ?: true) && !(accountData.twitterScreenName?.isNullOrBlank() ?: true) && !(accountData.twitterAuthTokenSecret?.isNullOrBlank() ?: true)) {

            // The check above passes only when all four fields are non-null and not blank. For a
            // null field, ?. yields null, ?: turns that into true, and ! makes it false. A field
            // of "  " makes isNullOrBlank true, which also fails the check. twitterID must then
            // parse as a Long.
            val authToken = TwitterAuthToken(accountData.twitterAuthToken, accountData.twitterAuthTokenSecret)
            val session = TwitterSession(authToken,accountData.twitterID!!.toLong(),accountData.twitterScreenName)
            // The query methods below read this session back through
            // sessionManager.getActiveSession().
            TwitterCore.getInstance().sessionManager.activeSession = session
        }

        // Recover Facebook
        if (!(accountData.facebookToken?.isNullOrBlank() ?: true) && !(accountData.facebookID?.isNullOrBlank() ?: true)) {

            // Builds a token from the stored string, the app ID resource and the stored Facebook
            // user ID; the other six arguments are passed as null.
            AccessToken.setCurrentAccessToken(AccessToken(accountData.facebookToken, activity.getString(R.string.facebook_app_id), accountData.facebookID, null,null,null,null,null,null))
        }

        if (!(accountData.linkedInToken?.isNullOrBlank() ?: true)) {
            val accessToken = com.linkedin.platform.AccessToken(accountData.linkedInToken, 0)
            // Starts the LinkedIn session from the stored token value alone, without a new
            // authorization.
            LISessionManager.getInstance(getApplicationContext()).init(accessToken)
        }

        if (!(accountData.instagramToken?.isNullOrBlank() ?: true)) {
            InstagramManager.getSession().setAccessToken(accountData.instagramToken)
        }

        // Reports success unconditionally. A service with no stored token is left without a
        // session.
        completion(true)
    }

    /**
     * Sends the user's personal and work phone numbers to the checkForInvitations cloud function.
     * For each Invitation ID returned, it fetches the Invitation and creates a contact from its
     * profile data. Nothing is reported back, and errors at every step are dropped.
     */
    fun checkForInvitations(activity: Activity) {

        val user = User.currentUser
        user?.fetchAccountData { accountData ->

            var shouldCheck = false
            // Keyed by the profile resource keys for the two phones; LinkedHashMap keeps them in
            // insertion order, personal first.
            val checkArgs = LinkedHashMap<String,String>()

            if (!(accountData?.personalPhoneNumber?.isNullOrBlank() ?: true)) {
                checkArgs[FacebookSdk.getApplicationContext().getString(R.string.profileDataKeyPersonalPhone)] = (accountData?.personalPhoneNumber ?: "")
                shouldCheck = true
            }

            if (!(accountData?.professionalPhoneNumber?.isNullOrBlank() ?: true)) {
                checkArgs[FacebookSdk.getApplicationContext().getString(R.string.profileDataKeyWorkPhone)] = (accountData?.professionalPhoneNumber ?: "")
                shouldCheck = true
            }

            // Skips the cloud call entirely when neither phone number is set.
            if (shouldCheck) {
                ParseCloud.callFunctionInBackground<List<String>?>("checkForInvitations",checkArgs) { invitationIDArray, parseException ->
                    if (invitationIDArray != null) {
                        for (invitationID in invitationIDArray) {
                            if (!invitationID.isNullOrBlank()) {

                                // A pointer that holds only the ID. fetchInBackground loads its
                                // fields before profileData is read.
                                val invitation = ParseObject.createWithoutData(Invitation::class.java,invitationID)
                                invitation.fetchInBackground<Invitation> { invitationObj, parseException ->
                                    val profileData = invitationObj?.profileData
                                    if (profileData != null) {
                                        // The completion passed is empty, so the outcome of
                                        // creating the contact is not reported.
                                        ContactsManager.createContact(activity, invitation.user, profileData,{ contact, successful ->  })
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts a pending request ("requested") as following, as well as "follows". Without an active
     * Instagram session no request is made and completion is never called.
     */
    fun checkIfFollowingInstagramUser(userId: String, completion: (isFollowing: Boolean) -> Unit) {
        if (InstagramManager.getSession().isActive()) {
            InstagramManager.getRelationshipAdapter()
                    .getUserRelationship(userId)
                    .enqueue(object : com.twitter.sdk.android.core.Callback<RelationshipResponse>() {
                        override fun success(result: Result<RelationshipResponse>?) {

                            val relationship = result?.data

                            if (relationship != null && (relationship.data.outgoingStatus == "follows" || relationship.data.outgoingStatus == "requested")) {
                                completion(true)
                            } else {
                                completion(false)
                            }

                        }

                        override fun failure(exception: TwitterException?) {
                            completion(false)
                        }
                    })
        }
    }

    fun checkIfFollowingTwitterUser(userId: String, completion: (isFollowing: Boolean) -> Unit) {
        // With no active Twitter session, the elvis branch below calls completion(false) at once.
        val session = TwitterCore.getInstance().sessionManager.getActiveSession()

        session?.let {
            val apiClient = TappTwitterApiClient(session)
            // userId must be a decimal number string, because it is converted with toLong before
            // the request.
            apiClient.friendsService.checkIfFollowing(userId.toLong()).enqueue(object : com.twitter.sdk.android.core.Callback<ResponseBody>() {
                override fun success(result: Result<ResponseBody>?) {

                    if (result != null) {

                        // The body is a JSON array of lookup results, and only the first entry's
                        // connections list is checked. For example,
                        // [{"connections":["following","followed_by"]}] gives true, while [] or a
                        // list without "following" gives false.
                        val lookups = JSONArray(result.data.string())

                        if (lookups.length() > 0) {
                            val firstResult = lookups.get(0) as JSONObject

                            if (firstResult.getJSONArray("connections").toList<String>().contains("following")) {
                                completion(true)
                                return
                            }
                        }
                    }

                    completion(false)
                }

                override fun failure(exception: TwitterException?) {
                    completion(false)
                }

            })
        } ?: completion(false)
    }

    /**
     * Fetches followers first and, only after that call succeeds, the accounts the user follows;
     * completion runs once, after the second call. A followers response without users still leads
     * to the second call, with followers left null. A failure in either call reports (null, null)
     * and discards any followers already read. With no active session neither call is made and
     * completion is never called.
     */
    fun getTwitterFriends(completion:(followers: List<String>? , following: List<String>?) -> Unit) {
        val session = TwitterCore.getInstance().sessionManager.getActiveSession()
        var followers: List<String>? = null
        var following: List<String>? = null

        session?.let {
            val apiClient = TappTwitterApiClient(session)

            val followersCall = apiClient.followersService.list(session.userId)
            val friendsCall = apiClient.friendsService.list(session.userId)

            followersCall.enqueue(object : com.twitter.sdk.android.core.Callback<UsersResponse>() {
                override fun success(result: Result<UsersResponse>?) {
                    if (result?.data != null) {
                        if (result.data.users != null) {
                            // Followers are kept as idStr strings, the same form used for
                            // following below.
                            followers = result.data.users.map { it.idStr }
                        }
                    }

                    friendsCall.enqueue(object : com.twitter.sdk.android.core.Callback<UsersResponse>() {
                        override fun success(result: Result<UsersResponse>?) {
                            if (result?.data != null) {
                                if (result.data.users != null) {
                                    following = result.data.users.map { it.idStr }
                                }
                            }

                            completion(followers,following)
                        }

                        override fun failure(exception: TwitterException?) {
                            completion(null,null)
                        }

                    })

                    Log.w("Def","got it")

                }

                override fun failure(exception: TwitterException?) {
                    Log.w("Def","faillll")
                    completion(null,null)
                }

            })
        }
    }

    /**
     * Any success response counts as success, and the body is not read. With no active session,
     * completion(false) is called at once.
     */
    fun followTwitterUser(userId: String, completion: (successful: Boolean) -> Unit) {
        val session = TwitterCore.getInstance().sessionManager.getActiveSession()

        session?.let {
            val apiClient = TappTwitterApiClient(session)
            apiClient.friendsService.followUser(userId.toLong()).enqueue(object : com.twitter.sdk.android.core.Callback<ResponseBody>() {
                override fun success(result: Result<ResponseBody>?) {
                    completion(true)
                }

                override fun failure(exception: TwitterException?) {
                    completion(false)
                }

            })
        } ?: completion(false)

    }

    /**
     * Without a current, unexpired token no request is made and completion is never called.
     */
    fun checkIfFriendsOnFacebook(userId: String, completion: (isFriend: Boolean) -> Unit) {
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null && !accessToken.isExpired) {
            GraphRequest.newGraphPathRequest(accessToken,
                    "me/friends/${userId}?fields=name,id"
                        ) { response ->
                            val data = response.jsonObject?.getJSONArray("data") ?: null

                            // data is null only when the response carried no JSON. An empty array
                            // means the ID was not found on the user's friends edge.
                            if (data != null) {
                                if (data.length() > 0) {
                                    completion(true)
                                } else {
                                    completion(false)
                                }
                            } else {
                                completion(false)
                            }

                        }.executeAsync()
        }


    }
}
