/*
 * Applies a single, possibly null location to the geofence state. It uses the same test as
 * AttendanceLocationCallback but takes a Location instead of a LocationResult.
 */
package com.alpha.development.ui.screens

import android.location.Location

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

internal class LocationUpdateHandler(
    private val officeLocation: MutableState<LatLng>,
    private val currentLocation: MutableState<LatLng?>,
    private val geofenceRadius: MutableState<Double>,
    private val inGeofence: MutableState<Boolean>
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        // A null location changes nothing.
        if (location != null) {
            // Distance to the office in metres; inside the geofence when within the radius
            val results = FloatArray(1)
            Location.distanceBetween(location.latitude, location.longitude, officeLocation.value.latitude, officeLocation.value.longitude, results)
            currentLocation.value = LatLng(location.latitude, location.longitude)
            // The bound is inclusive: with a 50.0 m radius, a point exactly 50.0 m away counts as
            // inside.
            inGeofence.value = results[0] <= geofenceRadius.value
        }
    }
}
