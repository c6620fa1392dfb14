/*
 * Writes the edited profile fields through the repository, choosing the admin or employee update
 * by isAdmin. It then clears the saving flag and routes the result message to the success or error
 * state.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState
import com.alpha.development.data.repository.FirebaseAuthRepository

/**
 * Persists the profile and updates UI state.
 */
suspend fun saveEmployeeProfile(
    repository: FirebaseAuthRepository,
    employeeId: String,
    fullNameState: MutableState<String>,
    emailState: MutableState<String>,
    phoneState: MutableState<String>,
    addressState: MutableState<String>,
    isSavingState: MutableState<Boolean>,
    successMessageState: MutableState<String>,
    errorMessageState: MutableState<String>,
    isAdmin: Boolean = false
) {
    // Both branches read the same four fields through the edit-profile getters; the admin call
    // passes them by position.
    val result = if (isAdmin) repository.updateAdminProfile(employeeId, getEditProfileFullName(fullNameState),
        getEditProfileEmail(emailState), getEditProfilePhone(phoneState), getEditProfileAddress(addressState))
    else repository.updateEmployeeProfile(
        employeeId = employeeId,
        fullName = getEditProfileFullName(fullNameState),
        email = getEditProfileEmail(emailState),
        phone = getEditProfilePhone(phoneState),
        address = getEditProfileAddress(addressState)
    )
    // The flag is cleared before the result is checked, so it resets on both success and failure.
    setEditProfileIsSaving(isSavingState, false)
    // Any result other than Success or Error leaves both message states unchanged.
    when (result) {
        is FirebaseAuthRepository.EmployeeResult.Success ->
            setEditProfileSuccessMessage(successMessageState, result.message)
        is FirebaseAuthRepository.EmployeeResult.Error ->
            setEditProfileErrorMessage(errorMessageState, result.message)
        else -> {}
    }
}
