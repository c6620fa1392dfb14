/*
 * Toggle handler that stores the switch's checked value in the shared biometric-required state.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

class BiometricRequiredToggle(
    private val biometricRequired: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        biometricRequired.value = checked
    }
}
