/*
 * Marks an employee present for the given date, taking the name from fullName and recording
 * "Admin" as the marker, then increments refreshTrigger so readers of that state recompose.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

import com.alpha.development.data.model.Employee
import com.alpha.development.data.repository.FirebaseAuthRepository

internal suspend fun markPresentAction(repo: FirebaseAuthRepository, employee: Employee, date: String, refreshTrigger: MutableState<Int>) {
    repo.markAttendanceManually(
        employeeId = employee.employeeId,
        employeeName = employee.fullName,
        date = date,
        present = true,
        adminName = "Admin"
    )
    refreshTrigger.value++
}
