/*
 * Turns each value event from a query into a list of chat messages and sends it to a flow
 * producer; a cancelled listen closes the producer with the database error's message.
 */
package com.alpha.development.data.repository

import com.alpha.development.data.model.ChatMessage
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope

class GroupMessagesListener(
    private val scope: ProducerScope<List<ChatMessage>>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val messages = mutableListOf<ChatMessage>()
        for (msgSnapshot in snapshot.children) {
            // A child that cannot map to ChatMessage comes back null and is skipped, so unreadable
            // entries never reach collectors.
            val msg = msgSnapshot.getValue(ChatMessage::class.java)
            if (msg != null) messages.add(msg)
        }
        scope.trySend(messages)
    }
    override fun onCancelled(error: DatabaseError) {
        scope.close(Exception(error.message))
    }
}
