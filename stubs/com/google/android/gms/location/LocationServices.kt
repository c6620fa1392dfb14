// Stand-in for Google Play services location (com.google.android.gms.location: LocationServices,
// FusedLocationProviderClient, LocationRequest, LocationCallback, LocationResult, Priority). Play
// services is another app and is not here: this client reads android.location.LocationManager's GPS
// provider, so the device (or Robolectric's ShadowLocationManager) feeds it positions.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

/** Priority and intervals are accepted; the GPS provider reports every fix it gets. */
class LocationRequest private constructor() {
    class Builder(priority: Int, intervalMillis: Long) {
        fun setMinUpdateIntervalMillis(millis: Long): Builder = this

        fun build(): LocationRequest = LocationRequest()
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

/** One GPS fix. */
class LocationResult internal constructor(val lastLocation: Location?)

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val manager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The GPS provider's last known fix (null when there is none). */
    val lastLocation: Task<Location?>
        get() = try {
            Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /** Every GPS fix (unthrottled) is passed to the callback, on the given Looper (the main one when null). */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                callback.onLocationResult(LocationResult(location))
            }
        }
        synchronized(listeners) { listeners.put(callback, listener) }?.let { manager.removeUpdates(it) }
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 0L, 0f, listener, looper ?: Looper.getMainLooper()
        )
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        synchronized(listeners) { listeners.remove(callback) }?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
