/*
 * When invoked, sets both Compose states to false, closing the QR scanner and clearing the camera
 * permission flag.
 */
package com.alpha.development.ui.screens

internal class ResetScannerState(
    private val qrScannerOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val cameraPermissionGranted: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        qrScannerOpen.value = false
        // Repeated calls leave both flags false.
        cameraPermissionGranted.value = false
    }
}
