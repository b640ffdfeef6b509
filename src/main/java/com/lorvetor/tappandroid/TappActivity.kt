/*
 * Lets two phones exchange profile data by bumping into each other. The screen waits until
 * TappManager has a recent location or nearby beacons, then treats sharp accelerometer spikes as
 * taps and saves each one to Parse as a Tapp tagged with this screen's session GUID. A poll every
 * second looks for a Match holding that GUID. The first Match found stops tap detection, gets
 * contact permission if needed, and has ContactsManager build the contact before handing off to
 * ContactDetailActivity. The flags ready and processingMatch control which of these steps may run.
 */
package com.lorvetor.tappandroid

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.instacart.library.truetime.TrueTimeRx
import com.parse.GetCallback
import com.parse.ParseACL
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.ParseQuery
import com.lorvetor.tappandroid.DataObjects.Match
import com.lorvetor.tappandroid.DataObjects.Tapp
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.toPxFromDp
import com.lorvetor.tappandroid.Managers.ContactsManager
import com.lorvetor.tappandroid.Managers.TappManager

import java.util.Date
import java.util.Timer
import java.util.UUID

import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONObject

import pl.bclogic.pulsator4droid.library.PulsatorLayout

/**
 * Listens to the accelerometer directly; the sensor is registered in onResume and unregistered in
 * onPause, so taps are only seen while the screen is in the foreground.
 */
class TappActivity : AppCompatActivity(), SensorEventListener {

    var sensorManager: SensorManager? = null
    var timer: Timer? = null
    /**
     * Acceleration magnitude, gravity already subtracted, of the most recent sample that fell
     * outside the post-tap cooldown.
     */
    var lastShake: Double = 0.0
    /**
     * Set only when a tap is accepted; samples within 400 ms after it are skipped entirely.
     */
    var lastShakeTime: Long = 0
    /**
     * The sample before lastShake, giving onSensorChanged a two-sample history to compare spikes
     * against.
     */
    var prevShake: Double = 0.0
    var professional: Boolean = false

    /**
     * One random id per activity instance, written into every Tapp and used as the poll key, so
     * only matches for taps made from this screen are picked up.
     */
    var sessionGuid = UUID.randomUUID().toString()

    /**
     * Created while the activity is constructed on the main thread, so the readiness check,
     * loading pulse and match poll all run there and can touch views.
     */
    val repeatingTaskHandler: Handler = Handler()
    var repeatingTask: Runnable? = null
    var pollTask: Runnable? = null
    /**
     * Set once by readyToGo; gates tap detection and uploads and ends the loading pulse.
     */
    var ready: Boolean = false
    var loadingPulseTask: Runnable? = null

    /**
     * Profile fields from the launching intent, sent as profileData with every tap.
     */
    var dataToShare: Map<String, String> = emptyMap()

    /**
     * Set by the first match handled and never cleared; it stops the poll, ignores further matches
     * and disables back navigation.
     */
    var processingMatch: Boolean = false

    val startDate = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tapp)
        professional = intent.getBooleanExtra("PROFESSIONAL", false)
        // The launching intent must carry DATA_TO_SHARE as a serializable String map.
        dataToShare = intent.getSerializableExtra("DATA_TO_SHARE") as Map<String, String>

        val progressBar = findViewById<ProgressBar>(R.id.progressView)
        progressBar.indeterminateDrawable.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN)

        // A safe cast, so a missing sensor service leaves this null and setUpTapDetection then
        // registers nothing.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        TappManager.startIfNecessary(this)

        TappManager.startBeacons(this)

        val container = findViewById<LinearLayout>(R.id.fetchingContainer)
        // Kept invisible until showLoading fades it in after a match.
        container.visibility = View.INVISIBLE
    }

    override fun onStart() {
        super.onStart()
        // Skips the waiting UI when a position or beacon reading is already available.
        if (TappManager.hasRecentLocation() || TappManager.hasNearbyBeacons()) {
            readyToGo()
        } else {
            findViewById<TextView>(R.id.messageTextView).text = "Please wait just a moment as we load the Tapping experience."

            // Rechecks every 500 ms. On a reported TappManager failure it shows a dialog whose OK
            // button closes the screen and stops rescheduling; otherwise it calls readyToGo as
            // soon as data arrives.
            repeatingTask = object : Runnable {
                override fun run() {
                    if (!(TappManager.hasRecentLocation() || TappManager.hasNearbyBeacons())) {
                        if (TappManager.hasFailed) {
                            val builder = AlertDialog.Builder(this@TappActivity)
                            builder.setMessage("Sorry, there was a problem getting your location: " + TappManager.failureMessage)
                            builder.setPositiveButton("OK") { dialog, which -> finish() }
                            builder.show()
                        } else {
                            repeatingTaskHandler.postDelayed(this, 500)
                        }
                    } else {
                        readyToGo()
                    }
                }
            }

            repeatingTaskHandler.post(repeatingTask)

            // Pulses centerCircle down to 75% over 750 ms and back up over 750 ms, reposting
            // itself after each 1.5 s cycle for as long as ready is false.
            loadingPulseTask = object : Runnable {
                override fun run() {
                    if (!ready) {
                        var animationSet = AnimationSet(true)
                        val scaleAnim = ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
                        animationSet.addAnimation(scaleAnim)

                        animationSet.duration = 750

                        animationSet.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(p0: Animation?) {

                            }

                            override fun onAnimationEnd(p0: Animation?) {
                                animationSet = AnimationSet(true)
                                val scaleAnim2 = ScaleAnimation(0.75f, 1.0f, 0.75f, 1.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
                                animationSet.addAnimation(scaleAnim2)

                                animationSet.duration = 750

                                animationSet.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationStart(p0: Animation?) {

                                    }

                                    override fun onAnimationEnd(p0: Animation?) {
                                        // Rechecked here so a readyToGo that lands mid-cycle ends
                                        // the pulse at full size.
                                        if (!ready) {
                                            repeatingTaskHandler.post(loadingPulseTask)
                                        }
                                    }

                                    override fun onAnimationRepeat(p0: Animation?) {

                                    }

                                })

                                findViewById<ImageView>(R.id.centerCircle).startAnimation(animationSet)
                            }

                            override fun onAnimationRepeat(p0: Animation?) {

                            }

                        })

                        findViewById<ImageView>(R.id.centerCircle).startAnimation(animationSet)

                    }
                }
            }

            repeatingTaskHandler.postDelayed(loadingPulseTask, 500)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // 8088 is the request code processMatch uses for the contacts permissions, so this answer
        // resumes the stored match; other codes belong to TappManager's own requests.
        if (requestCode == 8088) {
            pendingProcessingMatch?.let { createContactForMatch(it) }
        } else {
            TappManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        setUpTapDetection()
        // Beacons are started here as well as in onCreate, because onPause stops them on every
        // pause.
        TappManager.startBeacons(this)
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
        TappManager.stop()

        TappManager.stopBeacons()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The readiness check, loading pulse and match poll end with the screen.
        repeatingTaskHandler.removeCallbacksAndMessages(null)
    }

    override fun onBackPressed() {
        // Back is ignored once a match is in progress so contact creation and the handoff can
        // finish.
        if (!processingMatch) {
            finish()
        }
    }

    /**
     * Reached either straight from onStart or from the readiness check; starts the pulsator and
     * the one-second match poll.
     */
    fun readyToGo() {
        ready = true

        findViewById<TextView>(R.id.messageTextView).text = "Tap another user's phone to share."

        findViewById<PulsatorLayout>(R.id.pulsator).start()

        // Each run queries for the first Match whose sessionGuids array contains this GUID, with
        // both users and both taps included, then reschedules itself 1 s later without waiting for
        // the reply. Once processingMatch is true it stops rescheduling.
        pollTask = object : Runnable {
            override fun run() {
                if (!processingMatch) {
                    val query = ParseQuery<Match>(Match::class.java)
                    query.whereEqualTo("sessionGuids", sessionGuid)
                    query.include("user1")
                    query.include("user2")
                    query.include("tapp1")
                    query.include("tapp2")
                    query.setLimit(1)

                    query.getFirstInBackground(
                        object : GetCallback<Match> {
                            override fun done(match: Match?, p1: ParseException?) {
                                // An error or empty result is ignored; the next poll simply tries
                                // again.
                                if (match != null) {
                                    processMatch(match)
                                }
                            }
                        })

                    repeatingTaskHandler.postDelayed(this, 1000)
                }
            }
        }

        repeatingTaskHandler.postDelayed(pollTask, 1000)
    }

    fun processMatch(match: Match) {
        // Several in-flight poll replies can deliver the same match, and only the first one gets
        // past this guard.
        if (!processingMatch) {
            processingMatch = true

            sensorManager?.unregisterListener(this)

            showLoading()

            (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(150)

            // Without WRITE_CONTACTS the match is parked in pendingProcessingMatch and continued
            // from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                pendingProcessingMatch = match
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                    ),
                    8088
                )
            } else {
                createContactForMatch(match)
            }
        }
    }

    var pendingProcessingMatch: Match? = null

    fun createContactForMatch(match: Match) {
        // The other user's profile data is asserted non-null. On success the contact is passed to
        // ContactDetailActivity through ContactsManager.displayingContact and this screen closes;
        // on failure it just closes. Either way a Tapped event records the profile type and
        // whether the relationship is new.
        ContactsManager.createContact(this, match.otherUser(), match.profileDataForOtherUser()!!) { contact, newRelationship ->
            if (contact != null) {
                ContactsManager.displayingContact = contact
                val intent = Intent(this, ContactDetailActivity::class.java)
                startActivity(intent)
                finish()
                Log.w("Def", "Got contact!")
            } else {
                Log.w("Def", "Sad")
                finish()
            }

            Answers.getInstance().logCustom(
                CustomEvent("Tapped")
                    .putCustomAttribute("profile", if (professional) "professional" else "personal")
                    .putCustomAttribute("new_relationship", if (newRelationship) "yes" else "no")
            )
        }
    }

    /**
     * Stops the pulsator, fades the fetching container in from 0 and the message out over 200 ms,
     * and slides the FAB 200 dp down over 250 ms.
     */
    fun showLoading() {
        findViewById<PulsatorLayout>(R.id.pulsator).stop()

        findViewById<LinearLayout>(R.id.fetchingContainer).alpha = 0f
        findViewById<LinearLayout>(R.id.fetchingContainer).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fetchingContainer).animate().alpha(1f).setDuration(200).start()

        findViewById<TextView>(R.id.messageTextView).animate().alpha(0f).setDuration(200).start()

        findViewById<FloatingActionButton>(R.id.tappFAB).animate().translationY(200.toPxFromDp(this).toFloat()).setDuration(250).start()
    }

    fun actionButtonClick(view: View) {
        finish()
    }

    fun setUpTapDetection() {
        if (sensorManager != null) {
            var mAccelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

            if (mAccelerometer != null) {
                sensorManager?.registerListener(this, mAccelerometer,
                    // Change to normal if you get a lot of results
                    SensorManager.SENSOR_DELAY_FASTEST)
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor.type != Sensor.TYPE_ACCELEROMETER || !ready) {
            return
        }

        val curTime = System.currentTimeMillis()

        // The 400 ms cooldown after an accepted tap also freezes the lastShake/prevShake history.
        if (curTime - lastShakeTime > 400) {
            val x = event.values[0].toDouble()
            val y = event.values[1].toDouble()
            val z = event.values[2].toDouble()

            // Magnitude minus gravity; for example, values (0, 9.81, 12) give sqrt(96.24 + 144) ≈
            // 15.50, minus 9.81 ≈ 5.69.
            val accel = Math.sqrt((x.pow(2)) + (y.pow(2)) + (z.pow(2))) - SensorManager.GRAVITY_EARTH

            // A tap needs more than 5 m/s² beyond gravity and a spike against history: more than
            // twice the last sample or 2.5 times the one before. With 5.69 and lastShake 2.0, 5.69
            // > 4 counts as a tap.
            if (accel > 5 && (accel > lastShake * 2 || accel > prevShake * 2.5)) {
                lastShakeTime = curTime
                registerTap(x, y, z, accel)
                Log.w("Def", "Shaked!")
            }

            // Shifts the two-sample history on every sample outside the cooldown, whether or not
            // it was a tap.
            prevShake = lastShake
            lastShake = accel

        }
    }

    override fun onAccuracyChanged(p0: Sensor?, p1: Int) {

    }

    /**
     * Draws a ripple behind the other views, with its bottom constrained to the container's top at
     * a 160 dp margin and centred horizontally. It scales from 10x to 50x while fading out over 7
     * s and is removed 100 ms after the animation ends.
     */
    fun registerTap(x: Double, y: Double, z: Double, accel: Double) {
        val myView = layoutInflater.inflate(R.layout.layout_image_view, null)
        myView.id = View.generateViewId()

        findViewById<ConstraintLayout>(R.id.container).addView(myView, 0)

        val mConstraintSet = ConstraintSet()
        mConstraintSet.clone(findViewById<ConstraintLayout>(R.id.container))
        mConstraintSet.connect(myView.id, ConstraintSet.BOTTOM, findViewById<ConstraintLayout>(R.id.container).id, ConstraintSet.TOP, 160.toPxFromDp(this))
        mConstraintSet.centerHorizontally(myView.id, findViewById<ConstraintLayout>(R.id.container).id)

        mConstraintSet.applyTo(findViewById<ConstraintLayout>(R.id.container))

        val animationSet = AnimationSet(true)

        val animation = ScaleAnimation(10f, 50f, 10f, 50f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)

        animationSet.addAnimation(animation)

        val alphaAnimation = AlphaAnimation(1f, 0f)

        animationSet.addAnimation(alphaAnimation)

        animationSet.interpolator = DecelerateInterpolator()

        animationSet.duration = 7000

        animationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                Handler().postDelayed(Runnable {
                    findViewById<ConstraintLayout>(R.id.container).removeView(myView)
                }, 100)
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }

        })

        myView.startAnimation(animationSet)

        // The ripple always plays, but a Tapp is only uploaded while ready and before any match is
        // being processed.
        if (!ready || processingMatch) {
            return
        }

        val tapp = Tapp()

        val accelData = JSONObject(mapOf(Pair("x", x), Pair("y", y), Pair("z", z), Pair("bvl", accel)))

        tapp.accelerometerData = accelData

        tapp.user = User.getCurrentUser()

        // With no known location, the point falls back to latitude and longitude 0.0.
        tapp.location = ParseGeoPoint(TappManager.lastLocation?.latitude ?: 0.0, TappManager.lastLocation?.longitude ?: 0.0)

        tapp.profileData = JSONObject(dataToShare)

        tapp.sessionGuid = sessionGuid

        tapp.professional = professional

        tapp.setACL(ParseACL(User.getCurrentUser()))

        // Beacon readings are attached only if some were found and the scan is under 5 s old.
        if (TappManager.foundBeacons.size > 0 && (Date().time - TappManager.beaconAge.time) < 5000) {
            val beaconData = JSONArray()
            for (beacon in TappManager.foundBeacons) {
                val beaconObj = JSONObject()
                beaconObj.put("major", beacon.id2.toInt())
                beaconObj.put("minor", beacon.id3.toInt())
                beaconObj.put("uuid", beacon.id1.toUuid().toString())
                beaconObj.put("rssi", beacon.rssi)

                // Sorts estimated distance into proximity codes: under 3 gives 1, under 6 gives 2,
                // under 15 gives 3, anything else gives 0. For example, 4.2 maps to 2.
                if (beacon.distance < 3) {
                    beaconObj.put("proximity", 1) // immediate
                } else if (beacon.distance < 6) {
                    beaconObj.put("proximity", 2) // near
                } else if (beacon.distance < 15) {
                    beaconObj.put("proximity", 3) // far
                } else {
                    beaconObj.put("proximity", 0) // unknown
                }

                beaconData.put(beaconObj)
            }

            tapp.beaconData = beaconData
        }

        // The current user's own beaconMajor and beaconMinor are sent alongside the scanned list.
        tapp.beaconMajor = User.getCurrentUser()?.beaconMajor
        tapp.beaconMinor = User.getCurrentUser()?.beaconMinor

        // tapTime comes from TrueTimeRx's NTP-synced clock rather than the device clock.
        tapp.tapTime = TrueTimeRx.now()

        // Saved with no callback; the only result this screen sees is a Match turning up in the
        // poll.
        tapp.saveInBackground()
    }
}
