/*
 * Click action that hides the check-out warning by clearing its shared flag.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissCheckoutWarning(
    private val showCheckoutWarning: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCheckoutWarning.value = false
    }
}
