/*
 * Plain record of an admin account in which every field has a default, with role defaulting to
 * "admin".
 */
package com.alpha.development.data.model

data class Admin(
    val adminId: String = "",
    val createdAt: String = "",
    val isTemporary: Boolean = false,   // true for temp admins
    val password: String = "",
    val role: String = "admin",
    val username: String = ""
)
