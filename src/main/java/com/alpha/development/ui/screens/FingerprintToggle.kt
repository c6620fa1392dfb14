/*
 * Switch handler for fingerprint biometrics: checking it hands both enabled flags and the
 * enrollment progress and message states to enrollBiometric with the "Fingerprint" label.
 */
package com.alpha.development.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

class FingerprintToggle(
    private val context: Context,
    private val isEnrolling: MutableState<Boolean>,
    private val enrollmentMessage: MutableState<String>,
    private val fingerprintEnabled: MutableState<Boolean>,
    private val faceEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        if (checked) {
            enrollBiometric(
                context,
                isEnrolling,
                enrollmentMessage,
                fingerprintEnabled,
                faceEnabled,
                "Fingerprint"
            )
        } else {
            // Unchecking clears only fingerprintEnabled, without calling enrollBiometric, so
            // faceEnabled keeps its value.
            fingerprintEnabled.value = false
        }
    }
}
