/*
 * Switch handler for face biometrics: checking it passes the shared enrollment and enabled states
 * to enrollBiometric with the "Face" label, and unchecking clears the face flag.
 */
package com.alpha.development.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

class FaceToggle(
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
                "Face"
            )
        } else {
            // Disabling sets faceEnabled directly with no enrollBiometric call, and
            // fingerprintEnabled is left unchanged.
            faceEnabled.value = false
        }
    }
}
