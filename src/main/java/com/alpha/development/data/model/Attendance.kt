package com.alpha.development.data.model

/**
 * All fields have defaults, so a bare instance has empty text, status "pending" and zero times.
 */
data class Attendance(
    val attendanceId: String = "",
    val employeeId: String = "",        // Employee who checked in/out
    val employeeName: String = "",
    val date: String = "",
    
    val checkInTime: String = "",
    val checkOutTime: String = "",
    
    // Status flags
    val isLate: Boolean = false,        // True if check-in was late
    val status: String = "pending",
    
    val location: String = "",
    val checkInAt: Long = 0L,
    val checkOutAt: Long = 0L
)
