/*
 * Sets the showAbout flag to true; nothing here sets it back.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState

private class ShowAboutAction(private val showAbout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAbout.value = true
    }
}
