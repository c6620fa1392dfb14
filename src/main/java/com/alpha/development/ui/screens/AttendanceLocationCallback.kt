/*
 * Turns each location update into Compose state: the latest position and whether it lies within
 * the office geofence. The office position and radius are read from shared state on every update,
 * so a change to them takes effect from the next fix.
 */
package com.alpha.development.ui.screens

import android.location.Location

import androidx.compose.runtime.MutableState

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng

internal class AttendanceLocationCallback(
    private val officeLocation: MutableState<LatLng>,
    private val currentLocation: MutableState<LatLng?>,
    private val geofenceRadius: MutableState<Double>,
    private val inGeofence: MutableState<Boolean>
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // A result with no last location is skipped, so the position and the geofence flag keep
        // their previous values.
        val loc = result.lastLocation ?: return
        // Distance to the office in metres; inside the geofence when within the radius
        val results = FloatArray(1)
        Location.distanceBetween(loc.latitude, loc.longitude, officeLocation.value.latitude, officeLocation.value.longitude, results)
        currentLocation.value = LatLng(loc.latitude, loc.longitude)
        // The bound is inclusive: with a 100.0 m radius, a distance of exactly 100.0 m sets true
        // and 100.1 m sets false.
        inGeofence.value = results[0] <= geofenceRadius.value
    }
}
