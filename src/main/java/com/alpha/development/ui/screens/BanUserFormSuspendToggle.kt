/*
 * Function object that copies each Boolean it receives into the caller-owned isSuspend state.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

internal class BanUserFormSuspendToggle(
    private val isSuspend: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        isSuspend.value = checked
    }
}
