/*
 * Immutable record of a chat group with string-keyed members and an optional last message.
 */
package com.alpha.development.data.model

/**
 * memberCount is its own field, not derived from the size of members.
 */
data class ChatGroup(
    val groupId: String = "",
    val name: String = "",
    val description: String = "",
    val photoUrl: String = "",
    val createdBy: String = "",
    val createdAt: Long = 0L,
    val members: Map<String, ChatMember> = emptyMap(),
    val lastMessage: ChatMessage? = null,
    val memberCount: Int = 0
)
