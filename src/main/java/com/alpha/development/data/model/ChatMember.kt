/*
 * Immutable record of one group member, whose role defaults to member.
 */
package com.alpha.development.data.model

data class ChatMember(
    val userId: String = "",
    val displayName: String = "",
    val role: String = "member",
    val joinedAt: Long = 0L,
    val fcmToken: String = ""
)
