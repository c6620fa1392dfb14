/*
 * Copies a nullable device location into Compose string states, or sets an error message when it
 * is null, then clears the fetching flag.
 */
package com.alpha.development.ui.screens

import android.location.Location

import androidx.compose.runtime.MutableState

class OfficeLocationResultHandler(
    private val latitudeState: MutableState<String>,
    private val longitudeState: MutableState<String>,
    private val errorMessageState: MutableState<String>,
    private val isFetchingLocationState: MutableState<Boolean>,
) : (Location?) -> Unit {

    override fun invoke(location: Location?) {
        if (location != null) {
            latitudeState.value = location.latitude.toString()
            longitudeState.value = location.longitude.toString()
        } else {
            errorMessageState.value = "Failed to get location. Please check permissions."
        }
        // Runs on both branches, so the fetching indicator stops whether or not a location
        // arrived.
        isFetchingLocationState.value = false
    }
}
