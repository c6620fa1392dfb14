/*
 * Shows work assignments as a list with a detail dialog, plus an assign dialog for admins. isAdmin
 * comes from the user's role: "admin" or "ghost_admin", compared in lowercase. It decides whether
 * the list observes all assignments or only this user's, whether employees are fetched, and which
 * actions the detail dialog offers. Online, a repository flow is collected through
 * WorkAssignmentsCollector, which is given the cache manager, the list and the loading flag;
 * offline, the cached list is loaded once. Dialog buttons build handler objects from the scope,
 * repository, refresh and state holders, then call them with a status, a message or a new
 * assignment.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.data.CacheManager
import com.alpha.development.data.model.Employee
import com.alpha.development.data.model.WorkAssignment
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import com.alpha.development.ui.components.Card
import com.alpha.development.ui.components.Chip
import com.alpha.development.ui.theme.appBg
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.danger
import com.alpha.development.ui.theme.info
import com.alpha.development.ui.theme.textMuted
import com.alpha.development.ui.theme.textPrimary
import com.alpha.development.ui.theme.warning
import kotlinx.coroutines.launch

/** Work tab: admins see and assign all work; employees see, start and complete their own. */
@Composable
fun WorkScreen(user: AppUser, isOffline: Boolean) {
    val context = LocalContext.current
    val repository = remember { FirebaseAuthRepository.getInstance(context) }
    val cacheManager = remember { CacheManager(context) }
    val scope = rememberCoroutineScope()
    val isAdmin = user.role.lowercase() == "admin" || user.role.lowercase() == "ghost_admin"

    // These are plain MutableState holders rather than delegated vars so that the same objects can
    // be passed to refreshWork and the handler classes.
    val workAssignments = remember { mutableStateOf<List<WorkAssignment>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val selectedWork = remember { mutableStateOf<WorkAssignment?>(null) }
    val sheetOpen = remember { mutableStateOf(false) }
    val assignSheetOpen = remember { mutableStateOf(false) }
    var employees by remember { mutableStateOf<List<Employee>>(emptyList()) }
    // refresh binds refreshWork to this screen's role, user and list holder, so the refresh button
    // and every handler share one call.
    val refresh: suspend () -> Unit = { refreshWork(isAdmin, repository, user, workAssignments) }

    // Live list; offline, the cached one.
    LaunchedEffect(user.uid, isOffline) {
        // The effect restarts whenever user.uid or isOffline changes and cancels the running
        // collect, so going offline stops the live flow and switches to the cache.
        if (isOffline) {
            workAssignments.value = cacheManager.loadWorkAssignments()
            // Offline, the loading flag is cleared here at once; online, only
            // WorkAssignmentsCollector is given isLoading, and nothing else in this screen clears
            // it.
            isLoading.value = false
        } else {
            val flow = if (isAdmin) repository.observeAllWorkAssignments() else repository.observeWorkAssignmentsForEmployee(user.uid)
            // collect suspends until the flow completes or the effect is cancelled, so this effect
            // stays active while the screen is shown.
            flow.collect(WorkAssignmentsCollector(cacheManager, workAssignments, isLoading))
        }
    }
    // Only admins fetch employees, because only the admin assign dialog lists them; the isAdmin
    // key makes a role change run this again.
    LaunchedEffect(isAdmin) { if (isAdmin) employees = repository.fetchEmployees() }

    Column(Modifier.fillMaxSize().background(appBg).padding(horizontal = 16.dp).padding(top = 56.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Work", color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Assign Work is hidden both offline and for non-admins.
            if (isAdmin && !isOffline) Button(onClick = { assignSheetOpen.value = true }) { Text("Assign Work") }
            IconButton(onClick = { scope.launch { refresh() } }) { Icon(Icons.Default.Refresh, "Refresh", tint = textPrimary) }
        }
        // Loading text and the empty message never show together; the LazyColumn below is drawn in
        // either case.
        if (isLoading.value) Text("Loading…", color = textMuted, fontSize = 12.sp)
        else if (workAssignments.value.isEmpty()) Text("No work assigned", color = textMuted, fontSize = 13.sp)
        LazyColumn(Modifier.weight(1f)) {
            // workId is the item key, so rows keep their identity across list updates; LazyColumn
            // requires keys to be unique, and a duplicate workId throws when the list is laid out.
            items(workAssignments.value, key = { it.workId }) { work ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { selectedWork.value = work; sheetOpen.value = true }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(work.title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Chip(work.status, workStatusColor(work.status))
                    }
                    // Admins see who the work is assigned to, and employees see who assigned it.
                    Text(if (isAdmin) "To ${work.assignedToName}" else "From ${work.assignedBy}", color = textMuted, fontSize = 12.sp)
                }
            }
        }
    }

    val work = selectedWork.value
    if (sheetOpen.value && work != null) {
        // Keying on workId resets the typed message whenever a different assignment is opened.
        var message by remember(work.workId) { mutableStateOf("") }
        // Closing clears both the open flag and the selection, so the next tap starts fresh.
        val close = { sheetOpen.value = false; selectedWork.value = null }
        // For example, an employee sees Mark Complete on "pending" and "in_progress" work. An
        // admin sees Acknowledge on "completed" work whose acknowledged flag is false. Every other
        // case shows only Close.
        val canComplete = !isAdmin && (work.status == "pending" || work.status == "in_progress")
        val canAcknowledge = isAdmin && work.status == "completed" && !work.acknowledged
        AlertDialog(
            onDismissRequest = close,
            title = { Text(work.title) },
            text = {
                Column {
                    Text(work.description)
                    Text("Status: ${work.status}  ·  Priority: ${work.priority}", color = textMuted, fontSize = 12.sp)
                    Text("Assigned to ${work.assignedToName} by ${work.assignedBy}", color = textMuted, fontSize = 12.sp)
                    if (work.dueDate.isNotBlank()) Text("Due: ${work.dueDate}", color = textMuted, fontSize = 12.sp)
                    if (work.completionMessage.isNotBlank()) Text("Completion note: ${work.completionMessage}", fontSize = 13.sp)
                    if (work.acknowledgeMessage.isNotBlank()) Text("Admin note: ${work.acknowledgeMessage}", fontSize = 13.sp)
                    // The message field appears only when an action is available to send it.
                    if (canComplete || canAcknowledge) {
                        OutlinedTextField(message, { message = it }, label = { Text("Message") }, modifier = Modifier.fillMaxWidth())
                    }
                    // Pending work offers both Start Work, which passes "in_progress" to
                    // WorkStatusUpdater, and Mark Complete, so an employee may complete work
                    // without starting it first.
                    if (!isAdmin && work.status == "pending") {
                        TextButton(onClick = { WorkStatusUpdater(scope, repository, refresh, selectedWork, sheetOpen)("in_progress") }) { Text("Start Work") }
                    }
                }
            },
            confirmButton = {
                when {
                    // A new handler is built on each tap and called with the message as typed at
                    // that moment.
                    canComplete -> Button(onClick = { WorkCompleteHandler(scope, repository, refresh, selectedWork, sheetOpen)(message) }) { Text("Mark Complete") }
                    canAcknowledge -> Button(onClick = { WorkAcknowledgeHandler(scope, repository, refresh, selectedWork, sheetOpen)(message) }) { Text("Acknowledge") }
                    else -> TextButton(onClick = close) { Text("Close") }
                }
            },
            dismissButton = { if (canComplete || canAcknowledge) TextButton(onClick = close) { Text("Close") } }
        )
    }

    // The dialog's fields are remembered inside this if block, so closing the dialog forgets them
    // and reopening starts blank.
    if (assignSheetOpen.value) {
        var title by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        var dueDate by remember { mutableStateOf("") }
        var assignee by remember { mutableStateOf<Employee?>(null) }
        AlertDialog(
            onDismissRequest = { assignSheetOpen.value = false },
            title = { Text("Assign Work") },
            text = {
                Column {
                    OutlinedTextField(title, { title = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(description, { description = it }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(dueDate, { dueDate = it }, label = { Text("Due date") }, modifier = Modifier.fillMaxWidth())
                    Text("Employee", color = textMuted, fontSize = 12.sp)
                    // One radio row per fetched employee; tapping either the row or the radio
                    // selects that employee.
                    employees.forEach { employee ->
                        Row(Modifier.fillMaxWidth().clickable { assignee = employee }, verticalAlignment = Alignment.CenterVertically) {
                            // Selection is compared by employeeId, not by object, so the radio
                            // stays checked when employees is refetched with new objects.
                            RadioButton(selected = assignee?.employeeId == employee.employeeId, onClick = { assignee = employee })
                            // A blank full name falls back to the username, matching the
                            // assignedToName built on submit.
                            Text(employee.fullName.ifBlank { employee.username })
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = title.isNotBlank() && assignee != null,
                    onClick = {
                        val to = assignee!!
                        WorkAssignmentSubmitHandler(scope, repository, user, workAssignments, assignSheetOpen)(
                            WorkAssignment(title = title.trim(), description = description.trim(), employeeId = to.employeeId,
                                assignedToName = to.fullName.ifBlank { to.username }, dueDate = dueDate.trim())
                        )
                    }
                ) { Text("Assign") }
            },
            dismissButton = { TextButton(onClick = { assignSheetOpen.value = false }) { Text("Cancel") } }
        )
    }
}

/**
 * Maps a status to its chip colour by exact, case-sensitive match; any other string, such as
 * "Completed", gets the muted colour.
 */
private fun workStatusColor(status: String) = when (status) {
    "completed" -> brandPrimary
    "acknowledged" -> info
    "in_progress" -> warning
    "pending" -> danger
    else -> textMuted
}
