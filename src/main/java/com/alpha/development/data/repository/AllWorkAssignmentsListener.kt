/*
 * Turns each database snapshot of work assignments into a sorted list sent to a producer channel.
 */
package com.alpha.development.data.repository

import com.alpha.development.data.model.WorkAssignment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

    /** Emits all work assignments, newest first. */
    class AllWorkAssignmentsListener(
        private val scope: ProducerScope<List<WorkAssignment>>
    ) : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val list = snapshot.children
                .mapNotNull { it.getValue(WorkAssignment::class.java) }
                .sortedWith(AllWorkAssignmentsComparator())
            // trySend never suspends, so it can run inside this synchronous callback.
            scope.trySend(list)
        }
        /**
         * Closes the channel with the database error as cause, so collectors see the failure.
         */
        override fun onCancelled(error: DatabaseError) { scope.close(error.toException()) }
    }
