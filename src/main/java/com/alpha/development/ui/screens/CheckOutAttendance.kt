/*
 * Sends the check-out for the given user and date to the repository, using the time held in state,
 * and returns the repository's result unchanged.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser

internal suspend fun checkOutAttendance(
    repository: FirebaseAuthRepository,
    user: AppUser,
    today: String,
    checkOutTime: MutableState<String>
): FirebaseAuthRepository.EmployeeResult {
    return repository.checkOut(user.uid, today, checkOutTime.value)
}
