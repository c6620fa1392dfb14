/*
 * Holds one employee's account, contact, device and biometric settings as an immutable value.
 */
package com.alpha.development.data.model

/**
 * All properties have defaults, so a no-argument instance has role "user", designation "employee"
 * and every biometric flag false.
 */
data class Employee(
    val employeeId: String = "",
    val createdAt: String = "",
    val department: String = "",
    val deviceId: String = "",
    val email: String = "",
    val fcmToken: String = "",
    val fullName: String = "",
    val password: String = "",
    val phone: String = "",
    val username: String = "",
    val address: String = "",
    val profileImage: String = "",
    val accountId: String = "",
    val role: String = "user",
    val designation: String = "employee",
    val faceEnabled: Boolean = false,
    val fingerprintEnabled: Boolean = false,
    val biometricRequired: Boolean = false
)
