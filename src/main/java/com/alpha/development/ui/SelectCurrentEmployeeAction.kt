/*
 * Writes the user's uid into the current-employee id, then sets showEditProfile to true, the same
 * id write as the change-password action.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState

private class SelectCurrentEmployeeAction(
    private val appUser: AppUser,
    private val currentEmployeeId: MutableState<String?>,
    private val showEditProfile: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        currentEmployeeId.value = appUser.uid
        showEditProfile.value = true
    }
}
