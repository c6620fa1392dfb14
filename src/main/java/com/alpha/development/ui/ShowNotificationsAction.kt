/*
 * Sets showNotifications to true; clearing it back to false happens elsewhere.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState

private class ShowNotificationsAction(private val showNotifications: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showNotifications.value = true
    }
}
