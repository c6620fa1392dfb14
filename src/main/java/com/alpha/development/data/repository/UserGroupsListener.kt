/*
 * On each snapshot of all groups, keeps only groups whose members map holds the given user id,
 * sorts them newest first and sends them to a producer; cancellation closes it.
 */
package com.alpha.development.data.repository

import com.alpha.development.data.model.ChatGroup
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope

class UserGroupsListener(
    private val userId: String,
    private val scope: ProducerScope<List<ChatGroup>>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val userGroups = mutableListOf<ChatGroup>()
        for (groupSnapshot in snapshot.children) {
            val group = groupSnapshot.getValue(ChatGroup::class.java)
            if (group != null && group.members.containsKey(userId)) {
                userGroups.add(group)
            }
        }
        // Sorts by the last message's timestamp, or createdAt when there is none; a group whose
        // last message has timestamp 500 comes before an empty group created at 300.
        scope.trySend(userGroups.sortedByDescending { 
            it.lastMessage?.timestamp ?: it.createdAt 
        })
    }
    override fun onCancelled(error: DatabaseError) {
        scope.close(Exception(error.message))
    }
}
