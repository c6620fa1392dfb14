/*
 * Marks the record's employee absent for the selected date, labelling the change with the fixed
 * admin name "Admin", then increments refreshTrigger.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

import com.alpha.development.data.model.Attendance
import com.alpha.development.data.repository.FirebaseAuthRepository

internal suspend fun markAbsentAction(repo: FirebaseAuthRepository, record: Attendance, selectedDate: String, refreshTrigger: MutableState<Int>) {
    repo.markAttendanceManually(
        employeeId = record.employeeId,
        employeeName = record.employeeName,
        date = selectedDate,
        present = false,
        adminName = "Admin"
    )
    // Runs whatever the repository returned, since its result is unchecked.
    refreshTrigger.value++
}
