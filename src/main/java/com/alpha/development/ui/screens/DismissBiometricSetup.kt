/*
 * Click action that hides the biometric setup prompt by clearing its shared flag.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissBiometricSetup(
    private val biometricSetupRequired: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        biometricSetupRequired.value = false
    }
}
