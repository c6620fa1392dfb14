/*
 * Fills the home screen's Compose state holders from sequential repository fetches: announcements
 * and the user's work assignments (both also written to the cache), then an HR check, this month's
 * personal attendance for employee-role users, and today's team attendance for admins or HR. Each
 * value is written to its state as soon as it is fetched, so the screen can update step by step.
 * isLoading is cleared only after every step finishes, and isHr is only ever set to true here.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState
import com.alpha.development.data.CacheManager
import com.alpha.development.data.model.Announcement
import com.alpha.development.data.model.Attendance
import com.alpha.development.data.model.Employee
import com.alpha.development.data.model.WorkAssignment
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// ── Helper (call in a LaunchedEffect) ──
internal suspend fun loadHomeScreenData(
    repository: FirebaseAuthRepository,
    user: AppUser,
    cacheManager: CacheManager,
    isAdmin: Boolean,
    announcements: MutableState<List<Announcement>>,
    workAssignments: MutableState<List<WorkAssignment>>,
    workPending: MutableState<Int>,
    workCompleted: MutableState<Int>,
    isHr: MutableState<Boolean>,
    daysWorked: MutableState<Int>,
    daysAbsent: MutableState<Int>,
    teamTotal: MutableState<Int>,
    teamPresent: MutableState<Int>,
    teamAbsent: MutableState<Int>,
    teamLate: MutableState<Int>,
    absentList: MutableState<List<Employee>>,
    presentList: MutableState<List<Attendance>>,
    isLoading: MutableState<Boolean>
) {
    // ── 1. Announcements ──
    announcements.value = repository.fetchAnnouncements()

    // ── 2. Work Assignments ──
    val wa = repository.fetchWorkAssignmentsForEmployee(user.uid)
    workAssignments.value = wa
    cacheManager.saveWorkAssignments(wa)
    // Saves the announcements already held in state, after the work assignments.
    cacheManager.saveAnnouncements(announcements.value)

    // Summary counts
    workPending.value = wa.count { it.status == "pending" }
    // Status match is exact and case-sensitive, so any other value, such as "Pending", falls in
    // neither count.
    workCompleted.value = wa.count { it.status == "completed" }

    // HR check: non-admin users with HR designation get team stats too
    if (!isAdmin) {
        val emp = repository.fetchEmployee(user.uid)
        // Lowercasing lets "HR" or "Hr" match; a null employee leaves isHr as it was.
        if (emp != null && emp.designation.lowercase() == "hr") {
            isHr.value = true
        }
    }

    // ── 3. Employee personal stats ──
    val effectiveAdmin = isAdmin || isHr.value

    // This role check is separate from isAdmin, so one user can get both personal and team stats.
    if (user.role.lowercase() == "employee") {
        val history = repository.fetchAttendanceHistory(user.uid)
        val cal = Calendar.getInstance()
        val monthStr = SimpleDateFormat("yyyy-MM", Locale.US).format(cal.time)

        // distinctBy date makes two check-ins on the same day count as one worked day.
        daysWorked.value = history.filter { it.date.startsWith(monthStr) && it.checkInTime.isNotBlank() }
            .distinctBy { it.date }.size

        // Approx absent days = weekdays (excluding holidays) passed minus days worked
        val holidays = repository.fetchHolidays()
        val td = cal.get(Calendar.DAY_OF_MONTH)
        var expected = 0
        val dayCal = Calendar.getInstance()
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        for (day in 1..td) {
            // dayCal starts at the current month and year, so only the day changes; on the 10th, days
            // 1 to 10 are checked and weekends and listed holidays are skipped.
            dayCal.set(Calendar.DAY_OF_MONTH, day)
            val dw = dayCal.get(Calendar.DAY_OF_WEEK)
            if (dw == Calendar.SATURDAY || dw == Calendar.SUNDAY) continue
            if (df.format(dayCal.time) in holidays) continue
            expected++
        }
        // On the 10th, with 8 weekdays and 1 listed holiday, expected is 7; with 4 days worked,
        // absent is 3. Days worked on weekends or holidays could push the difference below zero,
        // so it is clamped at 0.
        daysAbsent.value = (expected - daysWorked.value).coerceAtLeast(0)
    } else {
        // Non-employee defaults
        daysWorked.value = 0
        daysAbsent.value = 0
    }

    // ── 4. Team stats for admin / HR ──
    if (effectiveAdmin) {
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val employees = repository.fetchEmployees()
        val todayAtt = repository.fetchAttendanceForAllByDate(todayStr)

        val checkedIn = todayAtt.filter { it.checkInTime.isNotBlank() }.map { it.employeeId }.toSet()
        teamTotal.value = employees.size
        // Only employees in the fetched list count as present, but presentList below keeps every
        // check-in, including ids outside that list.
        teamPresent.value = employees.count { it.employeeId in checkedIn }
        teamAbsent.value = (teamTotal.value - teamPresent.value).coerceAtLeast(0)
        // Counts every late flag for today, whether or not a check-in time is set.
        teamLate.value = todayAtt.count { it.isLate }
        absentList.value = employees.filter { it.employeeId !in checkedIn }
        presentList.value = todayAtt.filter { it.checkInTime.isNotBlank() }
    }

    // Reached only if no earlier fetch throws; an exception leaves isLoading unchanged.
    isLoading.value = false
}
