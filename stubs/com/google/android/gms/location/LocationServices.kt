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
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    const val PRIORITY_LOW_POWER = 104
    const val PRIORITY_PASSIVE = 105
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }

        fun build(): LocationRequest = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult private constructor(val locations: List<Location>) {
    /** The newest fix, or null. */
    val lastLocation: Location?
        get() = locations.lastOrNull()

    companion object {
        @JvmStatic
        fun create(locations: List<Location>): LocationResult = LocationResult(locations)
    }
}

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

    /** The last known fix, or else the next one the GPS provider reports. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val known = try {
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (e: SecurityException) {
            return Tasks.forException(e)
        }
        if (known != null) return Tasks.forResult(known)
        val source = TaskCompletionSource<Location?>()
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                manager.removeUpdates(this)
                source.trySetResult(location)
            }
        }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        cancellationToken?.onCanceledRequested {
            manager.removeUpdates(listener)
            source.trySetResult(null)
        }
        return source.task
    }

    /** Every GPS fix (unthrottled) is passed to the callback, on the given Looper (the main one when null). */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                callback.onLocationResult(LocationResult.create(listOf(location)))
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
