/*
 * Holds one chat message with its sender, media and readBy details as an immutable value.
 */
package com.alpha.development.data.model

/**
 * All properties have defaults, so an instance can be built with no arguments.
 */
data class ChatMessage(
    val messageId: String = "",
    val groupId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderPhotoUrl: String = "",
    val text: String = "",
    val timestamp: Long = 0L,
    val type: String = "text",
    val mediaUrl: String = "",
    val mediaDurationMs: Long = 0L,
    val replyTo: String? = null,
    val readBy: Map<String, Long> = emptyMap()
)
