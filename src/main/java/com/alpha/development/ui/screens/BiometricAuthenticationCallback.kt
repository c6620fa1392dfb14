/*
 * Maps biometric prompt outcomes onto three caller-supplied callbacks: success, error with a
 * message, and cancel.
 */
package com.alpha.development.ui.screens

import androidx.biometric.BiometricPrompt

class BiometricAuthenticationCallback(
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit,
    private val onCancel: () -> Unit
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        onSuccess()
    }

    override fun onAuthenticationFailed() {
        onError("Authentication failed")
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // Pressing the negative button counts as a cancel; any other error code forwards the
        // system's message to onError.
        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            onCancel()
        } else {
            onError(errString.toString())
        }
    }
}
