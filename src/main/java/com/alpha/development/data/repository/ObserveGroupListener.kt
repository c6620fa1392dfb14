/*
 * Forwards each snapshot of one group node to a producer as a ChatGroup; cancellation closes the
 * producer with the database exception.
 */
package com.alpha.development.data.repository

import com.alpha.development.data.model.ChatGroup
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope

class ObserveGroupListener(
    private val scope: ProducerScope<ChatGroup?>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // A missing or unmappable node sends null, which the nullable element type allows.
        scope.trySend(snapshot.getValue(ChatGroup::class.java))
    }
    override fun onCancelled(error: DatabaseError) {
        scope.close(error.toException())
    }
}
