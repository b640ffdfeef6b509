/*
 * Signs the user in or up by email, Facebook or Twitter, then opens the main or onboarding screen.
 * Every path hands credentials to a Parse cloud function that returns a session token.
 * ParseUser.becomeInBackground turns that token into the current user, whose account data is
 * fetched before navigation. The signUpMode flag, set by the log-in and sign-up text views,
 * decides which email cloud function runs and where the user lands. The email and social panels
 * swap with a crossfade, and onActivityResult hands results to SocialManager so the Facebook and
 * Twitter flows can finish.
 */
package com.lorvetor.tappandroid.Onboarding

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.LoginEvent
import com.crashlytics.android.answers.SignUpEvent
import com.facebook.AccessToken
import com.kaopiz.kprogresshud.KProgressHUD
import com.parse.FunctionCallback
import com.parse.LogInCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseUser
import com.lorvetor.tappandroid.DataObjects.AccountData
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.isValidEmail
import com.lorvetor.tappandroid.MainActivity
import com.lorvetor.tappandroid.Managers.SocialManager
import com.lorvetor.tappandroid.R
import org.json.JSONObject

/**
 * Holds no login state of its own beyond signUpMode; the signed-in user lives in
 * ParseUser/User.currentUser once becomeInBackground succeeds.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Starts false. Only logInTextViewClick and signUpTextViewClick change it. When false,
     * logInButtonClick calls doEmailLogin and lands on MainActivity; when true, it calls
     * doEmailSignup and lands on OnboardingActivity.
     */
    var signUpMode = false

    /**
     * Milliseconds, because ViewPropertyAnimator.setDuration takes milliseconds; every panel
     * crossfade in this class uses it.
     */
    var shortAnimationDuration: Long = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
    }

    fun logInButtonClick(view: View?) {
        val emailEditText = findViewById<EditText>(R.id.emailText)
        // The length check rejects blank or whitespace-only input before the format check runs.
        // isValidEmail here is called with the string as receiver, so it resolves to the extension
        // imported from Helpers.
        if (emailEditText.text.toString().trim().length == 0 || !findViewById<EditText>(R.id.emailText).text.toString().trim().isValidEmail()) {
            val emailTitle = findViewById<TextView>(R.id.emailTitleTextView)
            // Error text replaces the normal label, and the red colour below marks it.
            emailTitle.text = "PLEASE ENTER A VALID EMAIL ADDRESS"
            findViewById<TextView>(R.id.emailTitleTextView).setTextColor(resources.getColor(R.color.colorErrorRed))
        } else {
            val emailTitle = findViewById<TextView>(R.id.emailTitleTextView)
            // Restores the normal label and colour so an earlier error disappears once the email
            // is corrected.
            emailTitle.text = "EMAIL ADDRESS"
            findViewById<TextView>(R.id.emailTitleTextView).setTextColor(resources.getColor(R.color.colorTextPrimary))

            val passwordEditText = findViewById<EditText>(R.id.passwordText)
            // The password is not trimmed, so a password of only spaces passes this check and is
            // sent exactly as typed.
            if (passwordEditText.text.toString().length == 0) {
                val passwordTitle = findViewById<TextView>(R.id.passwordTitleTextView)
                passwordTitle.text = "PLEASE ENTER A PASSWORD"
                findViewById<TextView>(R.id.passwordTitleTextView).setTextColor(resources.getColor(R.color.colorErrorRed))
            } else {
                val passwordTitle = findViewById<TextView>(R.id.passwordTitleTextView)
                passwordTitle.text = "PASSWORD"
                findViewById<TextView>(R.id.passwordTitleTextView).setTextColor(resources.getColor(R.color.colorTextPrimary))

                // Shown before the async work starts. Each failure branch below dismisses it
                // directly. On success it is dismissed only inside the fetchAccountData callback.
                val hud = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE)
                        .show()

                if (!signUpMode) {
                    Log.w("Def", "Login button click")
                    // Keys "email" and "password" become the cloud function's parameters. The
                    // email is trimmed the same way it was validated.
                    val params = LinkedHashMap<String, String?>()
                    params["email"] = findViewById<EditText>(R.id.emailText).text.toString().trim()
                    params["password"] = findViewById<EditText>(R.id.passwordText).text.toString()

                    // The cloud function's String result is treated as a session token. A null
                    // token, with its ParseException, goes to the else branch with the
                    // login-failure alert.
                    ParseCloud.callFunctionInBackground<String>("doEmailLogin", params, object : FunctionCallback<String> {
                        override fun done(sessionToken: String?, e: ParseException?) {
                            if (sessionToken != null) {
                                // Makes the session behind the token the current Parse user, so
                                // later User.currentUser reads see this account.
                                ParseUser.becomeInBackground(sessionToken, object : LogInCallback {
                                    override fun done(user: ParseUser?, e: ParseException?) {
                                        if (user != null) {
                                            // The cast requires Parse to have produced the user as
                                            // the User subclass; any other ParseUser type throws
                                            // ClassCastException here.
                                            val currentUser = user as User
                                            // Navigation waits for the account data. A null acct
                                            // only skips link recovery, and the app still moves on
                                            // to MainActivity.
                                            currentUser.fetchAccountData { acct: AccountData? ->
                                                hud.dismiss()
                                                acct?.let {
                                                    // The empty completion lambda means navigation does
                                                    // not wait for social links to be recovered.
                                                    SocialManager.recoverSocialLinks(it, this@LoginActivity) {

                                                    }
                                                }
                                                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                                startActivity(intent)

                                                // Finishing removes the login screen from the back
                                                // stack, so Back from MainActivity does not return
                                                // here.
                                                this@LoginActivity.finish()
                                            }

                                            // Runs right after fetchAccountData is started, not
                                            // after it completes. It ties this device's
                                            // installation to the user, and the save is not
                                            // awaited.
                                            ParseInstallation.getCurrentInstallation().put("user", currentUser)
                                            ParseInstallation.getCurrentInstallation().saveInBackground()

                                            val answers = Answers.getInstance()
                                            // Records a login with method "email"; a successful
                                            // sign-up records a SignUpEvent instead.
                                            answers.logLogin(LoginEvent().putMethod("email"))
                                        } else {
                                            hud.dismiss()
                                            // Logs the Parse error message under tag "Def" before
                                            // showing the alert.
                                            Log.w("Def", e!!.localizedMessage)
                                            val builder = AlertDialog.Builder(this@LoginActivity)
                                            builder.setMessage("There was a problem logging you in.")
                                            builder.setPositiveButton("OK", null)
                                            builder.create().show()
                                        }
                                    }
                                })
                            } else {
                                hud.dismiss()
                                Log.w("Def", e!!.localizedMessage)
                                val builder = AlertDialog.Builder(this@LoginActivity)
                                builder.setMessage("Please check your login and password and try again.")
                                builder.setPositiveButton("OK", null)
                                builder.create().show()
                            }
                        }
                    })
                } else {
                    // Same parameters as the login branch. Only the cloud function name, the alert
                    // text and the destination screen differ.
                    val params = LinkedHashMap<String, String?>()
                    params["email"] = findViewById<EditText>(R.id.emailText).text.toString().trim()
                    params["password"] = findViewById<EditText>(R.id.passwordText).text.toString()

                    // doEmailSignup is expected to return a session token for the newly created
                    // account, handled like the login token.
                    ParseCloud.callFunctionInBackground<String>("doEmailSignup", params, object : FunctionCallback<String> {
                        override fun done(sessionToken: String?, e: ParseException?) {
                            if (sessionToken != null) {

                                ParseUser.becomeInBackground(sessionToken, object : LogInCallback {
                                    override fun done(user: ParseUser?, e: ParseException?) {
                                        if (user != null) {

                                            val currentUser = user as User
                                            currentUser.fetchAccountData { acct: AccountData? ->
                                                hud.dismiss()
                                                acct?.let {
                                                    SocialManager.recoverSocialLinks(it, this@LoginActivity) {

                                                    }
                                                }
                                                // A fresh email account always goes to
                                                // OnboardingActivity, unlike the social paths, which
                                                // check isNewUser.
                                                val intent = Intent(this@LoginActivity, OnboardingActivity::class.java)
                                                startActivity(intent)

                                                this@LoginActivity.finish()
                                            }

                                            // Analytics and the installation save are independent
                                            // calls, so their order relative to each other has no
                                            // effect.
                                            val answers = Answers.getInstance()
                                            answers.logSignUp(SignUpEvent().putMethod("email"))

                                            ParseInstallation.getCurrentInstallation().put("user", currentUser)
                                            ParseInstallation.getCurrentInstallation().saveInBackground()
                                        } else {
                                            hud.dismiss()

                                            Log.w("Def", e!!.localizedMessage)
                                            val builder = AlertDialog.Builder(this@LoginActivity)
                                            builder.setMessage("There was a problem signing you up.")
                                            builder.setPositiveButton("OK", null)
                                            builder.create().show()
                                        }
                                    }
                                })
                            } else {
                                hud.dismiss()

                                Log.w("Def", e!!.localizedMessage)
                                val builder = AlertDialog.Builder(this@LoginActivity)
                                builder.setMessage("There was a problem signing you up.")
                                builder.setPositiveButton("OK", null)
                                builder.create().show()
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Fades the social panel in and the email panel out. alpha is zeroed before the panel is made
     * visible so it does not flash at full opacity.
     */
    fun backToHomeButtonClick(view: View?) {
        findViewById<LinearLayout>(R.id.socialLoginView).alpha = 0f
        findViewById<LinearLayout>(R.id.socialLoginView).visibility = View.VISIBLE

        // setListener(null) clears any listener left on the view's shared ViewPropertyAnimator by
        // an earlier animation.
        findViewById<LinearLayout>(R.id.socialLoginView).animate()
                .alpha(1f)
                .setDuration(shortAnimationDuration)
                .setListener(null)

        findViewById<LinearLayout>(R.id.emailLoginView).animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(null)
                .withEndAction {
                    // Hidden only after the fade ends. INVISIBLE keeps its layout space but stops
                    // drawing it and taking touches.
                    findViewById<LinearLayout>(R.id.emailLoginView).visibility = View.INVISIBLE
                }
    }

    /**
     * SocialManager supplies the Facebook access token and the profile JSON, and the Boolean is
     * ignored. If either the token or the profile is null, nothing happens: no HUD and no message.
     */
    fun connectWithFacebookButtonClick(view: View?) {
        SocialManager.doFacebookLoginOnly(this) { current_token: AccessToken?, user: JSONObject?, _: Boolean ->
            if (current_token != null && user != null) {
                val params = LinkedHashMap<String, String>()
                // The token, user id and expiry are sent together so the cloud function can
                // identify the Facebook account.
                params["facebookToken"] = current_token.token
                params["userId"] = current_token.userId
                // expires is a Date, so this sends Date.toString() text, not epoch milliseconds.
                params["facebookTokenExpiration"] = current_token.expires.toString()
                // optString returns "" for a missing key, so an absent name or email is sent as an
                // empty string rather than null.
                params["firstName"] = user.optString("first_name")
                params["lastName"] = user.optString("last_name")
                params["fullName"] = user.optString("name")
                params["facebookEmail"] = user.optString("email")

                // The HUD appears only after the Facebook step has produced a token and profile.
                val hud = KProgressHUD.create(this@LoginActivity, KProgressHUD.Style.SPIN_INDETERMINATE)
                        .show()

                // doFacebookLogin returns a session token, handled exactly as in the email flow.
                ParseCloud.callFunctionInBackground<String>("doFacebookLogin", params, object : FunctionCallback<String> {
                    override fun done(sessionToken: String?, e: ParseException?) {
                        if (sessionToken != null) {
                            ParseUser.becomeInBackground(sessionToken, object : LogInCallback {
                                override fun done(user: ParseUser?, e: ParseException?) {
                                    if (user != null) {
                                        val currentUser = user as User
                                        val isNewUser = currentUser.isNewUser ?: false
                                        currentUser.fetchAccountData { acct: AccountData? ->
                                            hud.dismiss()
                                            acct?.let {
                                                SocialManager.recoverSocialLinks(it, this@LoginActivity) {

                                                }
                                            }
                                            // Example: a first-time Facebook user with isNewUser
                                            // true goes to OnboardingActivity, and a returning
                                            // user goes to MainActivity.
                                            if (isNewUser) {
                                                val intent = Intent(this@LoginActivity, OnboardingActivity::class.java)
                                                startActivity(intent)

                                                this@LoginActivity.finish()
                                            } else {
                                                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                                startActivity(intent)

                                                this@LoginActivity.finish()
                                            }
                                        }

                                        // Same installation linking as the email paths, started
                                        // without waiting for the account data.
                                        ParseInstallation.getCurrentInstallation().put("user", currentUser)
                                        ParseInstallation.getCurrentInstallation().saveInBackground()

                                        // Reads the flag through User.currentUser. Clearing and
                                        // saving it means a later sign-in reads false, and
                                        // analytics then records a login rather than a sign-up.
                                        if (User.currentUser?.isNewUser == true) {
                                            User.currentUser?.isNewUser = false
                                            User.currentUser?.saveInBackground()

                                            val answers = Answers.getInstance()
                                            answers.logSignUp(SignUpEvent().putMethod("facebook"))
                                        } else {
                                            val answers = Answers.getInstance()
                                            answers.logLogin(LoginEvent().putMethod("facebook"))
                                        }
                                    } else {
                                        // Reached when becomeInBackground returns no user; the
                                        // ParseException supplies the logged message.
                                        hud.dismiss()
                                        Log.w("Def", e!!.localizedMessage)
                                        val builder = AlertDialog.Builder(this@LoginActivity)
                                        builder.setMessage("There was a problem signing you up.")
                                        builder.setPositiveButton("OK", null)
                                        builder.create().show()
                                    }
                                }
                            })
                        } else {
                            // Reached when doFacebookLogin returns no token.
                            hud.dismiss()
                            Log.w("Def", e!!.localizedMessage)
                            val builder = AlertDialog.Builder(this@LoginActivity)
                            builder.setMessage("There was a problem signing you up.")
                            builder.setPositiveButton("OK", null)
                            builder.create().show()
                        }
                    }
                })
            }


        }
    }

    /**
     * SocialManager supplies the Twitter session, and the second argument is ignored. A null
     * session ends the flow silently with no HUD or alert.
     */
    fun connectWithTwitterButtonClick(view: View?) {
        SocialManager.doTwitterLoginOnly(this) { session, _ ->
            if (session != null) {
                val params = LinkedHashMap<String, String>()
                // userId is numeric, so it is converted to text because every parameter value is a
                // String.
                params["userId"] = session.userId.toString()
                // The session's authToken carries the token and secret. Both are needed by
                // doTwitterLogin.
                params["twitterAuthToken"] = session.authToken.token
                params["twitterAuthTokenSecret"] = session.authToken.secret
                // The screen name is sent alongside the credentials.
                params["twitterScreenName"] = session.userName

                // The HUD is shown only once a Twitter session exists.
                val hud = KProgressHUD.create(this@LoginActivity, KProgressHUD.Style.SPIN_INDETERMINATE)
                        .show()

                // doTwitterLogin returns a session token, handled like the Facebook one.
                ParseCloud.callFunctionInBackground<String>("doTwitterLogin", params, object : FunctionCallback<String> {
                    override fun done(sessionToken: String?, e: ParseException?) {
                        if (sessionToken != null) {
                            ParseUser.becomeInBackground(sessionToken, object : LogInCallback {
                                override fun done(user: ParseUser?, e: ParseException?) {
                                    if (user != null) {
                                        val currentUser = user as User
                                        // Captured before the flag is cleared below, for the same
                                        // reason as in the Facebook flow.
                                        val isNewUser = currentUser.isNewUser ?: false
                                        currentUser.fetchAccountData { acct: AccountData? ->
                                            hud.dismiss()
                                            acct?.let {
                                                SocialManager.recoverSocialLinks(it, this@LoginActivity) {

                                                }
                                            }
                                            // New Twitter users go to onboarding and returning
                                            // ones to MainActivity; both branches finish this
                                            // activity.
                                            if (isNewUser) {
                                                val intent = Intent(this@LoginActivity, OnboardingActivity::class.java)
                                                startActivity(intent)

                                                this@LoginActivity.finish()
                                            } else {
                                                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                                startActivity(intent)

                                                this@LoginActivity.finish()
                                            }
                                        }

                                        // Links the installation to the user without waiting for
                                        // the save.
                                        ParseInstallation.getCurrentInstallation().put("user", currentUser)
                                        ParseInstallation.getCurrentInstallation().saveInBackground()

                                        // Clears and saves the new-user flag, logging a sign-up
                                        // for the first sign-in and a login afterwards, with
                                        // method "twitter".
                                        if (User.currentUser?.isNewUser == true) {
                                            User.currentUser?.isNewUser = false
                                            User.currentUser?.saveInBackground()

                                            val answers = Answers.getInstance()
                                            answers.logSignUp(SignUpEvent().putMethod("twitter"))
                                        } else {
                                            val answers = Answers.getInstance()
                                            answers.logLogin(LoginEvent().putMethod("twitter"))
                                        }
                                    } else {
                                        // becomeInBackground produced no user; the error is
                                        // logged, then alerted.
                                        hud.dismiss()
                                        Log.w("Def", e!!.localizedMessage)
                                        val builder = AlertDialog.Builder(this@LoginActivity)
                                        builder.setMessage("There was a problem signing you up.")
                                        builder.setPositiveButton("OK", null)
                                        builder.create().show()
                                    }
                                }
                            })
                        } else {
                            // doTwitterLogin returned no token.
                            hud.dismiss()
                            Log.w("Def", e!!.localizedMessage)
                            val builder = AlertDialog.Builder(this@LoginActivity)
                            builder.setMessage("There was a problem signing you up.")
                            builder.setPositiveButton("OK", null)
                            builder.create().show()
                        }
                    }
                })
            }
        }
    }

    /**
     * Switches to log-in mode. The button label and signUpMode change together because
     * logInButtonClick reads only the flag, so the label is what tells the user which call will
     * run.
     */
    fun logInTextViewClick(view: View) {
        findViewById<Button>(R.id.logInButton).text = "Log In"
        signUpMode = false

        // Zero alpha before showing the email panel prevents a full-opacity flash at the start of
        // the fade-in.
        findViewById<LinearLayout>(R.id.emailLoginView).alpha = 0f
        findViewById<LinearLayout>(R.id.emailLoginView).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.emailLoginView).animate()
                .alpha(1f)
                .setDuration(shortAnimationDuration)
                .setListener(null)

        // The social panel becomes INVISIBLE only in the end action, after its fade-out completes.
        findViewById<LinearLayout>(R.id.socialLoginView).animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(null)
                .withEndAction {
                    findViewById<LinearLayout>(R.id.socialLoginView).visibility = View.INVISIBLE
                }
    }

    /**
     * Switches to sign-up mode. Example: tapping this sets signUpMode true and the button reads
     * "Sign Up", so the next logInButtonClick calls doEmailSignup and opens OnboardingActivity.
     */
    fun signUpTextViewClick(view: View) {
        findViewById<Button>(R.id.logInButton).text = "Sign Up"
        signUpMode = true

        // Same crossfade as logInTextViewClick; only the label and the flag differ.
        findViewById<LinearLayout>(R.id.emailLoginView).alpha = 0f
        findViewById<LinearLayout>(R.id.emailLoginView).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.emailLoginView).animate()
                .alpha(1f)
                .setDuration(shortAnimationDuration)
                .setListener(null)

        // Fades the social panel out and hides it once the fade ends.
        findViewById<LinearLayout>(R.id.socialLoginView).animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(null)
                .withEndAction {
                    findViewById<LinearLayout>(R.id.socialLoginView).visibility = View.INVISIBLE
                }
    }

    /**
     * The Facebook and Twitter SDK login screens report back through onActivityResult.
     * SocialManager sees every result here, which is how the callbacks given to
     * doFacebookLoginOnly and doTwitterLoginOnly are reached.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The activity itself is passed along with the raw request code, result code and data, so
        // SocialManager can tell the two providers' results apart.
        SocialManager.handleActivityResult(this, requestCode, resultCode, data)
    }

    private fun isValidEmail(email: String) =
            !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()


}
