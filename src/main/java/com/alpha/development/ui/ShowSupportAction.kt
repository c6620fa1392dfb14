/*
 * Sets the showSupport flag to true; nothing here sets it back.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState

private class ShowSupportAction(private val showSupport: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSupport.value = true
    }
}
