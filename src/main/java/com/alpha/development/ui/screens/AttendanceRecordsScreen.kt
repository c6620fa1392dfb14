/*
 * Shows one day's attendance for every employee and lets the user step between days, flag the day
 * as a holiday, and move employees between present and absent. The selected date becomes a fixed
 * year-month-day key. An effect keyed on that key and a refresh counter reloads the day's records
 * and holiday flag, while the employee roster is loaded once. Absent employees are found by
 * matching roster ids against record ids. Every action writes through the repository in a
 * coroutine and then bumps the counter, so the screen re-reads its data rather than patching local
 * state.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alpha.development.data.model.Attendance
import com.alpha.development.data.model.Employee
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.components.Avatar
import com.alpha.development.ui.components.Card
import com.alpha.development.ui.theme.appBg
import com.alpha.development.ui.theme.border
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.danger
import com.alpha.development.ui.theme.surface1
import com.alpha.development.ui.theme.textMuted
import com.alpha.development.ui.theme.textPrimary
import com.alpha.development.ui.theme.warning

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * onBack defaults to a no-op, so the screen can be shown with no navigation wired up.
 */
@Composable
fun AttendanceRecordsScreen(onBack: () -> Unit = {}) {
    // remember keeps one repository instance across recompositions; without it every recomposition
    // would build a new one.
    val repository = remember { FirebaseAuthRepository() }
    // This pattern yields a zero-padded year-month-day string in Latin digits, whatever the
    // device locale. It serves as the date key for the
    // attendance fetch, the holiday checks and the holiday query.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    // Follows the device locale and is used only for the navigator label, never as a data key.
    val displayFormat = remember { SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()) }
    // Starts at the current moment, including the time of day, which the forward-step check
    // compares against.
    var selectedDate by remember { mutableStateOf(Date()) }
    var records by remember { mutableStateOf<List<Attendance>>(emptyList()) }
    var employees by remember { mutableStateOf<List<Employee>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isHoliday by remember { mutableStateOf(false) }
    // Kept as a state object as well as the delegated var, so it can be handed to markAbsentAction
    // and markPresentAction, which can then change it and restart the load effect.
    val refreshKeyState = remember { mutableStateOf(0) }
    var refreshKey by refreshKeyState
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition, but two Dates on the same calendar day give the same key,
    // so the load effect restarts only when the day changes.
    val dateKey = dateFormat.format(selectedDate)

    // Keyed on Unit, so this runs once while the screen stays composed; refreshKey bumps do not
    // re-fetch the roster, and absent rows are computed against the roster loaded on entry.
    LaunchedEffect(Unit) { employees = repository.fetchEmployees() }

    // Restarts when either the day or the counter changes, cancelling a run still in progress.
    // isLoading stays true until both the records and the holiday flag are read.
    LaunchedEffect(dateKey, refreshKey) {
        isLoading = true
        records = repository.fetchAttendanceForAllByDate(dateKey)
        isHoliday = repository.isHoliday(dateKey)
        isLoading = false
    }

    // Build present / absent sets
    val recordsByEmployee = remember(records) { records.associateBy { it.employeeId } }
    // Any roster employee whose id has no record for the day counts as absent. For example, roster
    // A, B, C with records for A and C gives [B]. associateBy keeps the last record if an id
    // repeats, but only the key's presence matters here.
    val absentEmployees   = remember(employees, recordsByEmployee) {
        employees.filter { recordsByEmployee[it.employeeId] == null }
    }
    // Counts only records with a non-blank check-in, while the Present heading below uses
    // records.size. A record with a blank check-in is therefore listed but not counted here.
    val presentCount = records.count { it.checkInTime.isNotBlank() }
    // Uses the late flag as stored on each record; it is not recomputed from the check-in time.
    val lateCount    = records.count { it.isLate }
    val absentCount  = absentEmployees.size

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appBg),
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll comes before padding, so the padding sits inside the scrolled content and
        // scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .padding(top = 56.dp, bottom = 24.dp),
        ) {
            // Header
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = textPrimary)
                }
                Spacer(Modifier.width(8.dp))
                Text("Attendance", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))

            // Date navigator
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(surface1)
                    .border(1.dp, border.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Steps back a fixed 24 hours (86,400,000 ms). There is no lower bound on how far
                // back the user can go.
                IconButton(onClick = { selectedDate = Date(selectedDate.time - 86_400_000) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = textPrimary)
                }
                Text(displayFormat.format(selectedDate), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Moves forward only if the result is not later than now. At screen open,
                // selectedDate is about now, so next is now plus 24 hours and is rejected, making
                // today the latest reachable day.
                IconButton(onClick = {
                    val next = Date(selectedDate.time + 86_400_000)
                    if (next.time <= System.currentTimeMillis()) selectedDate = next
                }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = textPrimary)
                }
            }
            Spacer(Modifier.height(16.dp))

            // Summary
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                SummaryCard("Present",  presentCount.toString(), brandPrimary, Modifier.weight(1f))
                SummaryCard("Late",     lateCount.toString(),    warning,      Modifier.weight(1f))
                // On a holiday the absent figure becomes a dash; Present and Late still show their
                // counts.
                SummaryCard("Absent",   if (isHoliday) "—" else absentCount.toString(), danger, Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))

            // Holiday toggle
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isHoliday) warning.copy(alpha = 0.15f) else surface1)
                    .border(1.dp, border.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (isHoliday) "Marked as Holiday" else "Mark this day as Holiday",
                        color = if (isHoliday) warning else textPrimary,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text("Holidays are excluded from absent counts", color = textMuted, fontSize = 11.sp)
                }
                // checked follows isHoliday, which changes only after the reload. The handler
                // writes the change, then bumps refreshKey so the effect re-reads the flag.
                Switch(
                    checked = isHoliday,
                    onCheckedChange = { checked ->
                        scope.launch {
                            // dateKey is the value captured when this lambda was built, which is
                            // the day currently shown.
                            if (checked) {
                                repository.setHoliday(dateKey, "")
                            } else {
                                repository.removeHoliday(dateKey)
                            }
                            refreshKey++
                        }
                    },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = warning),
                )
            }
            Spacer(Modifier.height(20.dp))

            // Set true at the start of every reload, including after toggles and marks, so both
            // lists are hidden until fresh data arrives.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = brandPrimary)
                }
            } else {
                // ── Present Section ──────────────────────────────────────────
                Text("Present (${records.size})", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                if (records.isEmpty()) {
                    Text("No check-ins for this day", color = textMuted, fontSize = 13.sp)
                } else {
                    // One row per record, in the order the repository returned them.
                    records.forEach { record ->
                        AttendanceRow(record, onMarkAbsent = {
                            scope.launch {
                                // Deleting the record makes the employee fall into the absent list
                                // after the reload (markAbsentAction bumps refreshKey).
                                markAbsentAction(repository, record, dateKey, refreshKeyState)
                            }
                        })
                        Spacer(Modifier.height(8.dp))
                    }
                }

                Spacer(Modifier.height(20.dp))

                // ── Absent Section ───────────────────────────────────────────
                Text("Absent (${absentEmployees.size})", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // The absent list is still built on holidays; only the summary figure is hidden.
                if (absentEmployees.isEmpty()) {
                    Text("Everyone checked in", color = textMuted, fontSize = 13.sp)
                } else {
                    // Each row captures its own employee, so Mark Present acts on that roster
                    // entry for the shown dateKey.
                    absentEmployees.forEach { employee ->
                        AbsentRow(employee, onMarkPresent = {
                            scope.launch {
                                // Marking someone present writes a manual record (check-in shown as
                                // "--:--") rather than actual times. After the reload
                                // the employee moves from the absent list to the present list.
                                markPresentAction(repository, employee, dateKey, refreshKeyState)
                            }
                        })
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}

/**
 * Shows the value above its label. The caller's weight(1f) splits the summary row into three equal
 * widths.
 */
@Composable
private fun SummaryCard(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column {
            Text(value, color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(label, color = textMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Stateless. Blank fields fall back to placeholders so a sparse record still renders a full row.
 */
@Composable
private fun AttendanceRow(record: Attendance, onMarkAbsent: () -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(surface1)
            .border(1.dp, border.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar is given "?" when the record carries no employee name.
        Avatar(record.employeeName.ifBlank { "?" }, size = 40)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to the raw employeeId when the name is blank.
            Text(record.employeeName.ifBlank { record.employeeId }, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank time shows as "--:--"; the same fallback applies to check-out.
                Text("In: ${record.checkInTime.ifBlank { "--:--" }}", color = textMuted, fontSize = 12.sp)
                Spacer(Modifier.width(12.dp))
                Text("Out: ${record.checkOutTime.ifBlank { "--:--" }}", color = textMuted, fontSize = 12.sp)
            }
        }
        // The Revoke label triggers onMarkAbsent, which the caller wires to deleting this record.
        TextButton(onClick = onMarkAbsent) {
            Text("Revoke", color = danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Stateless. Used only for roster entries with no record on the shown day.
 */
@Composable
private fun AbsentRow(employee: Employee, onMarkPresent: () -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(surface1)
            .border(1.dp, border.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike AttendanceRow, this passes the employee's profile image, since the roster entry
        // carries one.
        Avatar(employee.fullName.ifBlank { "?" }, size = 40, photoUrl = employee.profileImage)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to the username when the full name is blank.
            Text(employee.fullName.ifBlank { employee.username }, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("No check-in", color = textMuted, fontSize = 12.sp)
        }
        TextButton(onClick = onMarkPresent) {
            Text("Mark Present", color = brandPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
