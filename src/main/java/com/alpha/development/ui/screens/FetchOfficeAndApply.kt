/*
 * Loads the office settings from the repository into shared state: the office position, the
 * geofence radius and the check-in and check-out times. After the call, exactly one of
 * officeLoaded and officeLoadFailed is true.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

import com.alpha.development.data.repository.FirebaseAuthRepository
import com.google.android.gms.maps.model.LatLng

internal suspend fun fetchOfficeAndApply(
    repository: FirebaseAuthRepository,
    officeLocation: MutableState<LatLng>,
    geofenceRadius: MutableState<Double>,
    checkInTimeOffice: MutableState<String>,
    checkOutTimeOffice: MutableState<String>,
    officeLoaded: MutableState<Boolean>,
    officeLoadFailed: MutableState<Boolean>
) {
    val office = repository.fetchOffice()
    if (office != null) {
        officeLocation.value = LatLng(office.latitude, office.longitude)
        geofenceRadius.value = office.geofenceRadius
        checkInTimeOffice.value = office.checkInTime
        checkOutTimeOffice.value = office.checkOutTime
        officeLoaded.value = true
        officeLoadFailed.value = false
    } else {
        // On failure only the two flags change. The position, radius and times keep their previous
        // values.
        officeLoaded.value = false
        officeLoadFailed.value = true
    }
}
