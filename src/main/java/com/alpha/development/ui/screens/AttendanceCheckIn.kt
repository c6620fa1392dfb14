/*
 * Sends one attendance check-in for a user to the repository and hands back its result.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser

suspend fun attendanceCheckIn(
    repository: FirebaseAuthRepository,
    user: AppUser,
    today: String,
    locStr: String,
    checkInTime: MutableState<String>,
    isLate: MutableState<Boolean>
): FirebaseAuthRepository.EmployeeResult {
    // Only reads the two states' current values; neither state is changed here.
    return repository.checkIn(
        user.uid,
        user.name,
        today,
        checkInTime.value,
        isLate.value,
        locStr
    )
}
