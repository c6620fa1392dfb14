/*
 * Result of a check-in/check-out permission check whose defaults allow check-in only and mark it
 * not late.
 */
package com.alpha.development.data.model

data class AttendanceStatus(
    val canCheckIn: Boolean = true,
    val canCheckOut: Boolean = false,
    val isLate: Boolean = false,
    val message: String = ""
)
