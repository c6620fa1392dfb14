/*
 * Writes the user's uid into the current-employee id, then sets showChangePassword to true, so
 * both states change together.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState

private class ChangePasswordAction(
    private val appUser: AppUser,
    private val currentEmployeeId: MutableState<String?>,
    private val showChangePassword: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        currentEmployeeId.value = appUser.uid
        showChangePassword.value = true
    }
}
