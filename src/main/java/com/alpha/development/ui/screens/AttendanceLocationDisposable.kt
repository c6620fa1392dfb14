/*
 * Stops location updates when the owning Compose effect is disposed, removing whichever callback
 * the shared reference holds at that moment.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback

import kotlin.jvm.internal.Ref

internal class AttendanceLocationDisposable(
    private val locationCallback: Ref.ObjectRef<LocationCallback?>,
    private val fusedLocationClient: FusedLocationProviderClient
) : DisposableEffectResult {
    override fun dispose() {
        // If no callback was ever stored, the element is null and nothing is removed.
        locationCallback.element?.let { fusedLocationClient.removeLocationUpdates(it) }
    }
}
