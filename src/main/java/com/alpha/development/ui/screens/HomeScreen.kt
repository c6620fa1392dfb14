/*
 * Builds the home dashboard from remembered states filled by one LaunchedEffect. Offline, it reads
 * announcements and work from CacheManager and counts pending and completed work itself. Online,
 * loadHomeScreenData receives the MutableStates and fills them, and the holiday flag is then read
 * for today's date. Attendance and holiday actions run in the screen's coroutine scope and get
 * refreshTrigger, whose change reruns the load. The role string decides the sections: employees
 * see month stats, while admins, ghost admins and HR see the team panel.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.data.CacheManager
import com.alpha.development.data.model.Announcement
import com.alpha.development.data.model.Attendance
import com.alpha.development.data.model.Employee
import com.alpha.development.data.model.WorkAssignment
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import com.alpha.development.ui.components.Avatar
import com.alpha.development.ui.components.Card
import com.alpha.development.ui.components.SectionHeader
import com.alpha.development.ui.theme.appBg
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.danger
import com.alpha.development.ui.theme.info
import com.alpha.development.ui.theme.textMuted
import com.alpha.development.ui.theme.textPrimary
import com.alpha.development.ui.theme.warning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Home dashboard: announcements, own work, month stats (employees), today's team (admins and HR). */
@Composable
fun HomeScreen(user: AppUser, isOffline: Boolean) {
    val context = LocalContext.current
    val repository = remember { FirebaseAuthRepository.getInstance(context) }
    val cacheManager = remember { CacheManager(context) }
    val scope = rememberCoroutineScope()
    // Compared in lowercase, so "Admin" and "GHOST_ADMIN" both count. HR access comes separately
    // from isHr, which the online load sets.
    val isAdmin = user.role.lowercase() == "admin" || user.role.lowercase() == "ghost_admin"
    // Formatted with Locale.US so the digits stay ASCII on any device locale. Remembered, so it
    // keeps the first composition's date even if the screen stays open past midnight.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }

    val announcements = remember { mutableStateOf<List<Announcement>>(emptyList()) }
    val workAssignments = remember { mutableStateOf<List<WorkAssignment>>(emptyList()) }
    val workPending = remember { mutableStateOf(0) }
    val workCompleted = remember { mutableStateOf(0) }
    val isHr = remember { mutableStateOf(false) }
    val daysWorked = remember { mutableStateOf(0) }
    val daysAbsent = remember { mutableStateOf(0) }
    val teamTotal = remember { mutableStateOf(0) }
    val teamPresent = remember { mutableStateOf(0) }
    val teamAbsent = remember { mutableStateOf(0) }
    val teamLate = remember { mutableStateOf(0) }
    val absentList = remember { mutableStateOf<List<Employee>>(emptyList()) }
    val presentList = remember { mutableStateOf<List<Attendance>>(emptyList()) }
    // Starts true. The offline branch clears it here; online it is handed to loadHomeScreenData.
    val isLoading = remember { mutableStateOf(true) }
    val todayIsHoliday = remember { mutableStateOf(false) }
    // Bumped by the mark present/absent and holiday actions; the load below reruns on each bump.
    val refreshTrigger = remember { mutableStateOf(0) }

    // A change in user, connectivity or refreshTrigger cancels any running load and starts again.
    LaunchedEffect(user.uid, isOffline, refreshTrigger.value) {
        if (isOffline) {
            announcements.value = cacheManager.loadAnnouncements()
            workAssignments.value = cacheManager.loadWorkAssignments()
            // Only the exact strings "pending" and "completed" are counted. Any other status adds
            // to neither total.
            workPending.value = workAssignments.value.count { it.status == "pending" }
            workCompleted.value = workAssignments.value.count { it.status == "completed" }
            isLoading.value = false
        } else {
            loadHomeScreenData(
                repository, user, cacheManager, isAdmin, announcements, workAssignments, workPending,
                workCompleted, isHr, daysWorked, daysAbsent, teamTotal, teamPresent, teamAbsent, teamLate,
                absentList, presentList, isLoading
            )
            // Runs only after loadHomeScreenData returns, so the holiday flag updates last.
            todayIsHoliday.value = repository.isHoliday(today)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 56.dp, bottom = 24.dp),
    ) {
        Text("Hello, ${user.name}", color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        if (isOffline) Text("Offline: showing saved data", color = warning, fontSize = 12.sp)
        if (isLoading.value) Text("Loading…", color = textMuted, fontSize = 12.sp)

        SectionHeader("Announcements")
        if (announcements.value.isEmpty()) Text("No announcements", color = textMuted, fontSize = 13.sp)
        announcements.value.forEach { a ->
            Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Text(a.title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(a.message, color = textMuted, fontSize = 13.sp)
            }
        }

        SectionHeader("My Work")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            HomeStat("Pending", workPending.value, warning, Modifier.weight(1f))
            HomeStat("Completed", workCompleted.value, brandPrimary, Modifier.weight(1f))
        }

        // Shown for role "employee" in any case. Offline these counts keep their last values,
        // because the offline branch does not touch them.
        if (user.role.lowercase() == "employee") {
            SectionHeader("This Month")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                HomeStat("Days Worked", daysWorked.value, brandPrimary, Modifier.weight(1f))
                HomeStat("Days Absent", daysAbsent.value, danger, Modifier.weight(1f))
            }
        }

        // Hidden offline because the offline branch fills none of the team states.
        if (!isOffline && (isAdmin || isHr.value)) {
            SectionHeader("Team Today")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HomeStat("Total", teamTotal.value, info, Modifier.weight(1f))
                HomeStat("Present", teamPresent.value, brandPrimary, Modifier.weight(1f))
                HomeStat("Absent", teamAbsent.value, danger, Modifier.weight(1f))
                HomeStat("Late", teamLate.value, warning, Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Today is a holiday", color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Switch(
                    checked = todayIsHoliday.value,
                    onCheckedChange = { checked -> scope.launch { setHolidayAction(checked, repository, today, refreshTrigger) } }
                )
            }
            Text("Absent (${absentList.value.size})", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            absentList.value.forEach { employee ->
                HomePersonRow(employee.fullName.ifBlank { employee.username }, "Not checked in", "Mark Present", brandPrimary) {
                    scope.launch { markPresentAction(repository, employee, today, refreshTrigger) }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("Present (${presentList.value.size})", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            presentList.value.forEach { record ->
                HomePersonRow(record.employeeName.ifBlank { record.employeeId }, "In: ${record.checkInTime}", "Mark Absent", danger) {
                    scope.launch { markAbsentAction(repository, record, today, refreshTrigger) }
                }
            }
        }
    }
}

/** A number with its label; merged so the pair reads as one node. */
@Composable
private fun HomeStat(label: String, value: Int, color: Color, modifier: Modifier = Modifier) {
    Card(modifier) {
        Column(Modifier.semantics(mergeDescendants = true) {}) {
            Text(value.toString(), color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(label, color = textMuted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun HomePersonRow(name: String, detail: String, action: String, actionColor: Color, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // "?" is passed when even the fallback name is blank, so Avatar never gets an empty
        // string.
        Avatar(name.ifBlank { "?" }, size = 36)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = textMuted, fontSize = 12.sp)
        }
        TextButton(onClick = onAction) { Text(action, color = actionColor, fontSize = 12.sp) }
    }
}
