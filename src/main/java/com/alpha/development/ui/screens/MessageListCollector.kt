/*
 * Handles each message list a flow emits. It stores the list in Compose state, ends loading, drops
 * pending messages that now appear, launches read marks for others' unread messages, then scrolls
 * to the end.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.alpha.development.data.model.ChatGroup
import com.alpha.development.data.model.ChatMessage
import com.alpha.development.data.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class MessageListCollector(
    private val listState: LazyListState,
    private val messages: MutableState<List<ChatMessage>>,
    private val isLoading: MutableState<Boolean>,
    private val pendingMessages: MutableState<List<ChatMessage>>,
    private val currentUserId: String,
    private val coroutineScope: CoroutineScope,
    private val chatRepository: ChatRepository,
    private val group: ChatGroup
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(messageList: List<ChatMessage>) {
        messages.value = messageList
        isLoading.value = false
        // Drop pending messages whose sender, text and type now appear in the received list
        if (pendingMessages.value.isNotEmpty()) {
            // Matching uses sender, text and type joined with '|', so two identical pending
            // messages are both dropped once either one arrives.
            val confirmed = messageList.map { "${it.senderId}|${it.text}|${it.type}" }.toSet()
            pendingMessages.value = pendingMessages.value.filter {
                "${it.senderId}|${it.text}|${it.type}" !in confirmed
            }
        }
        // Mark messages from others as read
        messageList.forEach { msg ->
            if (msg.senderId != currentUserId && !msg.readBy.containsKey(currentUserId)) {
                // Each read mark runs in its own coroutine, so emit does not wait for the
                // repository calls.
                coroutineScope.launch {
                    chatRepository.markMessageAsRead(group.groupId, msg.messageId, currentUserId)
                }
            }
        }
        if (messageList.isNotEmpty()) {
            // After 150 ms, it scrolls to the last index of the state list, so five messages give
            // index 4. Any scroll exception is ignored.
            delay(150)
            try {
                val lastIndex = messages.value.size - 1
                listState.scrollToItem(maxOf(0, lastIndex))
            } catch (_: Exception) {}
        }
    }
}
