/*
 * Keeps location and beacon state for the whole app, tied to whichever activity last called in,
 * and holds that activity only weakly. On the location path, startIfNecessary checks permission,
 * requests it if missing, and starts GPS and network updates once it is granted. onLocationChanged
 * then records each fix. On the beacon path, startBeacons advertises the current user and binds
 * the beacon manager, and onBeaconServiceConnect registers ranging that refreshes foundBeacons.
 * hasRecentLocation and hasNearbyBeacons read this state within a 30-second window, and the
 * provider callbacks set hasFailed with failureMessage.
 */
package com.lorvetor.tappandroid.Managers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log

import com.lorvetor.tappandroid.DataObjects.User

import java.lang.ref.WeakReference
import java.util.Date

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.BeaconTransmitter
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region

object TappManager : LocationListener, BeaconConsumer {
    /**
     * Weak, so this singleton does not keep a finished activity alive; every public entry point
     * replaces it.
     */
    var activeActivity: WeakReference<Activity>? = null
    var locationManager: LocationManager? = null
    var beaconManager: BeaconManager? = null
    /**
     * Added to the beacon manager for ranging; it is a different layout from the one used for
     * advertising in startBeacons.
     */
    val beaconParser = BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24")
    /**
     * Throws if no activity was set or it has been collected; the three overridden context methods
     * all depend on it.
     */
    val activity: Activity get() = activeActivity?.get()!!
    /**
     * Cleared on each start attempt and by onProviderEnabled, but failureMessage keeps its old
     * text when this is cleared.
     */
    var hasFailed = false
    var failureMessage = ""

    var lastLocation: Location? = null
    var lastLocationAccuracy: Float? = null
    var lastLocationDate: Date? = null

    /**
     * Replaced on each ranging callback; beaconAge records when, so hasNearbyBeacons can ignore
     * results older than 30 seconds.
     */
    var foundBeacons = listOf<Beacon>()
    var beaconAge = Date()

    /**
     * Stores the activity and resets hasFailed before checking, and returns false without starting
     * anything if fine location is not granted.
     */
    fun startIfPossible(activity: Activity): Boolean {
        hasFailed = false
        activeActivity = WeakReference(activity)
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        start(activity)
        return true
    }

    @Suppress("JoinDeclarationAndAssignment")
    fun startBeacons(activity: Activity) {
        // Without BLE support, neither advertising nor ranging starts.
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return
        }

        try {
            // Advertise the current user as a beacon, once
            if (User.currentUser != null && beaconTransmitter == null) {
                val beaconParser = BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
                val beacon = Beacon.Builder()
                    .setId1("FF7784A5-81A1-43DB-8E1E-8ACC88FB7C9A".toLowerCase())
                    .setId2("${User.currentUser?.beaconMajor}")
                    .setId3("${User.currentUser?.beaconMinor}")
                    .setManufacturer(0x004c)
                    .setTxPower(-59)
                    .setDataFields(mutableListOf(0L))
                    .build()

                // applicationContext here is the overridden getter, so it comes from the held
                // activity.
                beaconTransmitter = BeaconTransmitter(applicationContext, beaconParser)
                beaconTransmitter?.startAdvertising(beacon)
            }
        } catch (e: SecurityException) {
        }

        try {
            // Only the first call binds; stopBeacons clears the field, so a later call binds
            // again.
            if (beaconManager == null) {
                beaconManager = BeaconManager.getInstanceForApplication(activity)
                beaconManager?.beaconParsers?.add(beaconParser)
                // Binding leads asynchronously to onBeaconServiceConnect, which sets up ranging.
                beaconManager?.bind(this)
            }
        }
        catch (e: Exception) {

        }
    }

    /**
     * Undoes both halves of startBeacons, and clearing the fields lets a later call rebuild them.
     */
    fun stopBeacons() {
        beaconManager?.unbind(this)
        beaconManager = null

        beaconTransmitter?.stopAdvertising()
        beaconTransmitter = null
    }

    @Suppress("JoinDeclarationAndAssignment")
    fun startIfNecessary(activity: Activity) {
        activeActivity = WeakReference(activity)
        var success = startIfPossible(activity)
        if (success) {
            return
        }

        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            1099
        )
    }

    private fun start(activity: Activity) {
        try {
            // Repeated calls do nothing until stop clears the manager.
            if (locationManager == null) {
                locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                // A zero minimum time and distance ask both providers for every update, and
                // whichever reports last becomes lastLocation.
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this)
                locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, this)
            }
        } catch (e: SecurityException) {
        }
    }

    /**
     * Keeps lastLocation and lastLocationDate, so hasRecentLocation can stay true for up to 30
     * seconds after stopping.
     */
    fun stop() {
        locationManager?.removeUpdates(this)
        locationManager = null
    }

    @Suppress("UNUSED_PARAMETER")
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int,
                                   permissions: Array<String>, grantResults: IntArray) {
        activeActivity = WeakReference(activity)

        if (requestCode == 1099) {
            // An empty result, as from a cancelled request, counts as denial; only the single
            // requested permission is checked.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                start(activity)
            }
            else {
                hasFailed = true
                failureMessage = "Permission to access location services was denied."
            }
        }
    }

    /**
     * For example, a fix stored 29,999 ms ago counts and one stored 30,000 ms ago does not; with
     * no fix at all the result is false.
     */
    fun hasRecentLocation() : Boolean {
        lastLocationDate ?: return false
        return Date().getTime() - lastLocationDate!!.getTime() < 30000
    }

    fun hasNearbyBeacons() : Boolean {
        if (foundBeacons.count() == 0 || Date().getTime() - beaconAge.getTime() >= 30000) {
            return false
        }

        foundBeacons.forEach() {
            // Distance is the library's estimate in metres, so a beacon at 0.8 counts and one at
            // 1.0 does not.
            if (it.distance < 1) { return true }
        }
        return false
    }

    /**
     * Non-null only while advertising, which is how startBeacons limits itself to advertising
     * once.
     */
    var beaconTransmitter: BeaconTransmitter? = null
    /**
     * The stored date is when the update arrived, not the timestamp on the location itself.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            lastLocation = location
            lastLocationAccuracy = location.accuracy
            lastLocationDate = Date()
            Log.w("Ref", "Got ${location.latitude} / ${location.longitude} at accuracy ${location.accuracy}")
        }

        Log.w("Def", "--")
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        // Only GPS going out of service counts as a failure.
        if (provider == LocationManager.GPS_PROVIDER && status == LocationProvider.OUT_OF_SERVICE) {
            hasFailed = true
            failureMessage = "Location services have become unavailable on this device."
        }

        Log.w("Def", "??")
    }

    override fun onProviderEnabled(provider: String?) {
        // Any provider being enabled clears the flag, even the network provider while GPS stays
        // off.
        hasFailed = false
        Log.w("Def", "??!!!")
    }

    override fun onProviderDisabled(provider: String?) {
        if (provider == LocationManager.GPS_PROVIDER) {
            hasFailed = true
            failureMessage = "Location services are disabled on this device."
        }

        Log.w("Def", "??//")
    }

    /**
     * BeaconConsumer binds the library's service through these three methods, which all delegate
     * to the held activity.
     */
    override fun getApplicationContext(): Context {
        return activity.applicationContext!!
    }

    override fun unbindService(serviceConnection: ServiceConnection?) {
        activity.unbindService(serviceConnection)
    }

    override fun bindService(intent: Intent?, serviceConnection: ServiceConnection?, flags: Int): Boolean {
        return activity.bindService(intent, serviceConnection, flags)
    }

    override fun onBeaconServiceConnect() {
        // Each callback replaces foundBeacons with that region's results, including an empty list,
        // and restamps beaconAge.
        beaconManager?.addRangeNotifier { beacons, region ->
            if (beacons.count() > 0) {
                val beacon = beacons.first()
                Log.w("Def", "Beacon ${beacon.distance} meters, ID is ${beacon.id1} / ${beacon.id2} / ${beacon.id3}")
            }

            foundBeacons = beacons.toList()
            beaconAge = Date()
        }

        try {
            // The region matches on the first identifier only, and the null second and third
            // identifiers accept any major and minor.
            beaconManager?.startRangingBeaconsInRegion(Region("ABCDABCBDBAEDBACBD", Identifier.parse("FF7784A5-81A1-43DB-8E1E-8ACC88FB7C9A"), null, null))
        } catch (e: RemoteException) {
        }
    }
}
