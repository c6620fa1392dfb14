package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Passes every edit of the employee ID field to the caller's state, unchanged.
 */
class CreateUserFormEmployeeIdChange(private val employeeId: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        employeeId.value = it
    }
}
