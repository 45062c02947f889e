/*
 * Stand-in for Google Play services' fused location, which can't run here: the members the SDK
 * calls, handing on to Android's LocationManager (GPS provider) for the fix. It comes ahead of the
 * real classes on the test and example class path only; the SDK compiles against the real ones.
 */
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
        getFusedLocationProviderClient(activity as Context)

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        LocationManagerClient(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}

interface FusedLocationProviderClient {
    val lastLocation: Task<Location>
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void>
    fun removeLocationUpdates(callback: LocationCallback): Task<Void>
}

private class LocationManagerClient(private val manager: LocationManager) : FusedLocationProviderClient {
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    override val lastLocation: Task<Location>
        get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        listeners[callback] = listener
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper ?: Looper.getMainLooper()
        )
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let(manager::removeUpdates)
        return Tasks.forResult(null)
    }
}
