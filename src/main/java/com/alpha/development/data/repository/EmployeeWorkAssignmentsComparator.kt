/*
 * Sorts work assignments by createdAt descending; compareValues puts null timestamps last in this
 * order.
 */
package com.alpha.development.data.repository

import com.alpha.development.data.model.WorkAssignment

    class EmployeeWorkAssignmentsComparator : Comparator<WorkAssignment> {
        override fun compare(a: WorkAssignment, b: WorkAssignment) =
            compareValues(b.createdAt, a.createdAt)
    }
