package com.alpha.development.ui.screens

import kotlinx.coroutines.launch

internal class MessageListCollector(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val messages: androidx.compose.runtime.MutableState<List<com.alpha.development.data.model.ChatMessage>>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingMessages: androidx.compose.runtime.MutableState<List<com.alpha.development.data.model.ChatMessage>>,
    private val currentUserId: String,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val chatRepository: com.alpha.development.data.repository.ChatRepository,
    private val group: com.alpha.development.data.model.ChatGroup
) : kotlinx.coroutines.flow.FlowCollector<List<com.alpha.development.data.model.ChatMessage>> {
    override suspend fun emit(messageList: List<com.alpha.development.data.model.ChatMessage>) {
        messages.value = messageList
        isLoading.value = false
        // Drop pending messages whose sender, text and type now appear in the received list
        if (pendingMessages.value.isNotEmpty()) {
            // Matching is by sender, text and type, not id, so two pending copies of one text are
            // both dropped when either arrives.
            val confirmed = messageList.map { "${it.senderId}|${it.text}|${it.type}" }.toSet()
            pendingMessages.value = pendingMessages.value.filter {
                "${it.senderId}|${it.text}|${it.type}" !in confirmed
            }
        }
        // Mark messages from others as read
        messageList.forEach { msg ->
            if (msg.senderId != currentUserId && !msg.readBy.containsKey(currentUserId)) {
                // One launch per unread message; until readBy updates, a later emission can mark
                // the same message again.
                coroutineScope.launch {
                    chatRepository.markMessageAsRead(group.groupId, msg.messageId, currentUserId)
                }
            }
        }
        if (messageList.isNotEmpty()) {
            // Emit suspends here, so the next list waits at least 150 ms.
            kotlinx.coroutines.delay(150)
            try {
                // maxOf keeps the index at 0 for an empty list; scroll errors are ignored.
                val lastIndex = messages.value.size - 1
                listState.scrollToItem(maxOf(0, lastIndex))
            } catch (_: Exception) {}
        }
    }
}
