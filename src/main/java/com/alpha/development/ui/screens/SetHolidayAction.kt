/*
 * Sets or clears a holiday for one date according to the flag, then increments refreshTrigger.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState

import com.alpha.development.data.repository.FirebaseAuthRepository

internal suspend fun setHolidayAction(todayIsHoliday: Boolean, repo: FirebaseAuthRepository, today: String, refreshTrigger: MutableState<Int>) {
    // true saves the date labelled "Holiday"; false removes it.
    if (todayIsHoliday) {
        repo.setHoliday(today, "Holiday")
    } else {
        repo.removeHoliday(today)
    }
    refreshTrigger.value++
}
