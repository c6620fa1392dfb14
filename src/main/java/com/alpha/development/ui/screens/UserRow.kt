/*
 * Display data for one user row; username defaults to an empty string.
 */
package com.alpha.development.ui.screens

data class UserRow(
    val name: String,
    val role: String,
    val email: String,
    val online: Boolean,
    val username: String = ""
)
