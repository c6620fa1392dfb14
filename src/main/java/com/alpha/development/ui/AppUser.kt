package com.alpha.development.ui

/** Lightweight representation of an app user. */
data class AppUser(
        val uid: String,
        val name: String,
        val role: String,
        val email: String = "",
        val designation: String = "",
        val photoUrl: String = ""
)
