/*
 * Filters each database snapshot of work assignments down to one employee, sorts them newest first
 * and sends the list to a producer channel; a cancelled listener closes the channel with the
 * error.
 */
package com.alpha.development.data.repository

import com.alpha.development.data.model.WorkAssignment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.ProducerScope

    class EmployeeWorkAssignmentsListener(
        private val scope: ProducerScope<List<WorkAssignment>>,
        private val employeeId: String
    ) : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val list = snapshot.children
                .mapNotNull { it.getValue(WorkAssignment::class.java) }
                .filter { it.employeeId == employeeId }
                .sortedWith(EmployeeWorkAssignmentsComparator())
            scope.trySend(list)
        }
        override fun onCancelled(error: DatabaseError) { scope.close(error.toException()) }
    }
