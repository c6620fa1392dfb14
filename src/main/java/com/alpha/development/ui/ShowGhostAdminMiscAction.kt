/*
 * Sets showGhostAdminMisc to true; clearing it back to false happens elsewhere.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState

private class ShowGhostAdminMiscAction(private val showGhostAdminMisc: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showGhostAdminMisc.value = true
    }
}
