/*
 * Holds one user's account fields; every field has a default, so an empty instance can be built.
 */
package com.alpha.development.data.model

data class User(
    val uid: String = "",
    val createdAt: Long = 0L,
    val displayName: String = "",
    val email: String = "",
    val role: String = ""
)
