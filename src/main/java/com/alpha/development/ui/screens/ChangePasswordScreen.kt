/*
 * Lets the user type a new password twice and saves it to an admin or an employee account, as
 * isAdmin says. The input is checked locally first. Only then is the repository called in a
 * coroutine, and its result fills the success or the error line.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alpha.development.data.repository.FirebaseAuthRepository
import kotlinx.coroutines.launch

/** Sets a new password on the signed-in account's own node once it is typed twice alike. */
@Composable
fun ChangePasswordScreen(onBack: () -> Unit, employeeId: String, isAdmin: Boolean = false) {
    val context = LocalContext.current
    val repo = remember { FirebaseAuthRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var isSaving by remember { mutableStateOf(false) }
    var successMessage by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }

    SettingsOverlay("Change Password", onBack) {
        SettingsField("New Password", newPassword, { newPassword = it }, password = true)
        SettingsField("Confirm Password", confirmPassword, { confirmPassword = it }, password = true)
        SettingsButton(if (isSaving) "Saving..." else "Update Password", enabled = !isSaving) {
            successMessage = ""
            // Empty is checked before mismatch, so two empty fields give "Password cannot be
            // empty", while "abc" and "abd" give "Passwords do not match". An empty result means
            // the input passed.
            errorMessage = when {
                newPassword.isEmpty() -> "Password cannot be empty"
                newPassword != confirmPassword -> "Passwords do not match"
                else -> ""
            }
            if (errorMessage.isEmpty()) {
                isSaving = true
                scope.launch {
                    // The same employeeId goes to the admin update or the employee update,
                    // depending on isAdmin.
                    val result = if (isAdmin) repo.updateAdminPassword(employeeId, newPassword)
                        else repo.updateEmployeePassword(employeeId, newPassword)
                    when (result) {
                        is FirebaseAuthRepository.EmployeeResult.Success -> {
                            successMessage = result.message
                            // The fields are cleared only on success. After an error they keep
                            // what was typed, so the user can retry.
                            newPassword = ""
                            confirmPassword = ""
                        }
                        is FirebaseAuthRepository.EmployeeResult.Error -> errorMessage = result.message
                    }
                    // isSaving is cleared after either outcome, which enables the button again.
                    isSaving = false
                }
            }
        }
        SettingsStatus(successMessage, errorMessage)
    }
}
