/*
 * Orders attendance history by date descending, latest first; records with null date go last.
 */
package com.alpha.development.data.repository

import com.alpha.development.data.model.Attendance

    class FetchAttendanceHistoryComparator : Comparator<Attendance> {
        override fun compare(a: Attendance, b: Attendance) =
            compareValues(b.date, a.date)
    }
