/*
 * Loads the user's attendance for today from the repository. When a record exists, it copies the
 * record into the screen state and saves that state. When there is no record, all the states and
 * the saved copy stay as they were.
 */
package com.alpha.development.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser

internal suspend fun fetchAttendanceAndApply(
    repository: FirebaseAuthRepository,
    user: AppUser,
    today: String,
    checkInTime: MutableState<String>,
    checkOutTime: MutableState<String>,
    isLate: MutableState<Boolean>,
    checkedIn: MutableState<Boolean>,
    checkedOut: MutableState<Boolean>,
    attendancePrefs: SharedPreferences
) {
    val attendance = repository.fetchAttendanceForDate(user.uid, today)
    if (attendance != null) {
        checkInTime.value = attendance.checkInTime
        checkOutTime.value = attendance.checkOutTime
        isLate.value = attendance.isLate
        // The status sets two flags. "checked_in" gives checkedIn true and checkedOut false,
        // "checked_out" gives the reverse, and any other status leaves both false.
        checkedIn.value = attendance.status == "checked_in"
        checkedOut.value = attendance.status == "checked_out"
        // This runs after every field is set, so the saved copy matches the fetched record.
        persistAttendance(attendancePrefs, today, checkedIn, checkedOut, checkInTime, checkOutTime, isLate)
    }
}
