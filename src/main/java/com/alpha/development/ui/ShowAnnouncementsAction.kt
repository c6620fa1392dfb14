/*
 * Sets showAnnouncements to true; clearing it back to false happens elsewhere.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState

private class ShowAnnouncementsAction(private val showAnnouncements: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAnnouncements.value = true
    }
}
