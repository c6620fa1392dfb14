/*
 * Orders work assignments newest first by createdAt, placing null timestamps after all dated
 * entries.
 */
package com.alpha.development.data.repository

import com.alpha.development.data.model.WorkAssignment

    class AllWorkAssignmentsComparator : Comparator<WorkAssignment> {
        override fun compare(a: WorkAssignment, b: WorkAssignment) =
            compareValues(b.createdAt, a.createdAt)
    }
