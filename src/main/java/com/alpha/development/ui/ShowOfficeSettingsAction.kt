/*
 * Sets showOfficeSettings to true; clearing it back to false happens elsewhere.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState

private class ShowOfficeSettingsAction(private val showOfficeSettings: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showOfficeSettings.value = true
    }
}
