/*
 * Handles the check-out action. It marks the attendance as checked out, stamps the current time
 * and hides the check-out warning. It then saves this state and starts a backend sync in the given
 * scope. invoke returns before the sync finishes.
 */
package com.alpha.development.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CheckOutClick(
    private val scope: CoroutineScope,
    private val checkedIn: MutableState<Boolean>,
    private val checkedOut: MutableState<Boolean>,
    private val checkOutTime: MutableState<String>,
    private val showCheckoutWarning: MutableState<Boolean>,
    private val attendancePrefs: SharedPreferences,
    private val today: String,
    private val checkInTime: MutableState<String>,
    private val isLate: MutableState<Boolean>,
    private val repository: FirebaseAuthRepository,
    private val user: AppUser
) : () -> Unit {
    override fun invoke() {
        checkedIn.value = false
        checkedOut.value = true
        // This gives 24-hour hours and minutes, such as 17:05. It is set before saving so that the
        // saved state carries the new time.
        checkOutTime.value = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        showCheckoutWarning.value = false
        // Save locally first, then sync the check-out to the backend
        persistAttendance(attendancePrefs, today, checkedIn, checkedOut, checkInTime, checkOutTime, isLate)
        // The sync runs asynchronously in scope, so it continues after invoke returns and is
        // cancelled if that scope is cancelled.
        scope.launch {
            checkOutAttendance(repository, user, today, checkOutTime)
        }
    }
}
