/*
 * Orders attendance records by checkInAt ascending, earliest first; null check-in times sort
 * first.
 */
package com.alpha.development.data.repository

import com.alpha.development.data.model.Attendance

    class FetchAttendanceForAllByDateComparator : Comparator<Attendance> {
        override fun compare(a: Attendance, b: Attendance) =
            compareValues(a.checkInAt, b.checkInAt)
    }
