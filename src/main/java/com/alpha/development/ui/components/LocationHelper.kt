package com.alpha.development.ui.components

import android.content.Context
import com.google.android.gms.location.LocationServices

/**
 * One-shot current position for forms (office settings): the fused client's last known location,
 * delivered as (latitude, longitude) or as a failure when there is no fix or no permission.
 */
class LocationHelper(private val context: Context) {

    fun getCurrentLocation(onResult: (Result<Pair<Double, Double>>) -> Unit) {
        try {
            LocationServices.getFusedLocationProviderClient(context).lastLocation
                .addOnSuccessListener { location ->
                    if (location != null) {
                        onResult(Result.success(location.latitude to location.longitude))
                    } else {
                        onResult(Result.failure(Exception("Failed to get location. Please check permissions.")))
                    }
                }
                .addOnFailureListener { onResult(Result.failure(it)) }
        } catch (e: SecurityException) {
            onResult(Result.failure(e))
        }
    }
}
