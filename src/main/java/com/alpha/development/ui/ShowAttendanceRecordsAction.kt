/*
 * Sets showAttendanceRecords to true; clearing it back to false happens elsewhere.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState

private class ShowAttendanceRecordsAction(private val showAttendanceRecords: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAttendanceRecords.value = true
    }
}
