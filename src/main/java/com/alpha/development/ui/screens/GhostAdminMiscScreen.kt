/*
 * Gathers the ghost-admin tools on one screen, switched by a remembered selectedSection. The
 * section cards set selectedSection, which decides which items the LazyColumn appends and whether
 * the admin dialog or the office settings overlay is drawn. The create-user, ban, chat-group and
 * tone actions each launch a GhostAdminRepository call in the screen's coroutine scope. Each one
 * reports through the local show() into a single success and error pair. Each AdminForm tab has
 * its own repository, admin list, fields and status, and passes its submit lambda to the
 * repository as receiver.
 */
package com.alpha.development.ui.screens

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alpha.development.data.model.Admin
import com.alpha.development.data.model.ChatGroup
import com.alpha.development.data.repository.GhostAdminRepository
import com.alpha.development.ui.components.Card
import com.alpha.development.ui.components.SectionHeader
import com.alpha.development.ui.theme.AppBg
import com.alpha.development.ui.theme.BrandPrimary
import com.alpha.development.ui.theme.Danger
import com.alpha.development.ui.theme.TextMuted
import com.alpha.development.ui.theme.TextPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pass-through getters and setters over MutableState values, used by the form actions below and
 * taking the states themselves.
 */
fun getCreateUserFormEmployeeId(s: MutableState<String>): String = s.value
fun getCreateUserFormName(s: MutableState<String>): String = s.value
fun getCreateUserFormEmail(s: MutableState<String>): String = s.value
fun getCreateUserFormPassword(s: MutableState<String>): String = s.value
fun setCreateUserFormName(s: MutableState<String>, v: String) { s.value = v }
fun setCreateUserFormEmail(s: MutableState<String>, v: String) { s.value = v }
fun setCreateUserFormPassword(s: MutableState<String>, v: String) { s.value = v }
fun setGhostAdminMiscSection(s: MutableState<MiscSection>, v: MiscSection) { s.value = v }

/** Labels of the create-user form fields. */
internal object CreateUserFormLabels {
    /**
     * Each label is a composable lambda stored once on the object, so the same lambda instance is
     * reused on every recomposition.
     */
    val employeeId: @Composable () -> Unit = { Text("Employee ID") }
    val fullName: @Composable () -> Unit = { Text("Full Name") }
    val email: @Composable () -> Unit = { Text("Email") }
    val password: @Composable () -> Unit = { Text("Password") }
}

@Composable
fun MiscCard(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The whole card is the click target. The icon has a null contentDescription, so the title and
    // subtitle alone describe the card to accessibility services.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = BrandPrimary)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = TextMuted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Ghost admin tools. The cards pick a section: user management and chat groups show below the
 * cards, admin management opens a dialog and office settings covers the screen; closing either
 * goes back to user management. The tone card uploads a picked audio file at once.
 */
@Composable
fun GhostAdminMiscScreen(currentUserId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val repo = remember { GhostAdminRepository() }
    val scope = rememberCoroutineScope()
    // Starts on user management, so the create-user and ban forms show on first open.
    val selectedSection = remember { mutableStateOf(MiscSection.USER_MANAGEMENT) }
    // Remembered so the dialog's dismiss handler and the office screen's onBack keep a single
    // instance across recompositions.
    val backToUsers = remember { GhostAdminMiscScreenSelectUserManagement(selectedSection) }
    val employeeId = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val banEmployeeId = remember { mutableStateOf("") }
    // Defaults to true, so the ban button first reads "Suspend User".
    val isSuspend = remember { mutableStateOf(true) }
    // Held at screen level rather than inside the dialog, so the chosen admin tab survives the
    // dialog closing and reopening.
    val adminTab = remember { mutableStateOf(0) }
    var groupName by remember { mutableStateOf("") }
    var groups by remember { mutableStateOf(emptyList<ChatGroup>()) }
    var success by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Exactly one message ends up non-empty. Success sets done and clears error. Failure clears
    // success and uses the exception message, or "Failed" when that message is null.
    fun show(result: Result<*>, done: String) {
        success = if (result.isSuccess) done else ""
        error = result.exceptionOrNull()?.let { it.message ?: "Failed" } ?: ""
    }

    val tonePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val result = uploadPickedTone(context, repo, currentUserId, uri)
            // The success text embeds the returned value. On failure getOrNull is null, but show()
            // blanks the success message anyway.
            show(result, "Tone uploaded: ${result.getOrNull()}")
        }
    }
    // Keyed on the section, so the group list is refetched each time chat groups is entered. Other
    // sections leave the last list in memory untouched.
    LaunchedEffect(selectedSection.value) {
        if (selectedSection.value == MiscSection.CHAT_GROUPS) groups = repo.fetchChatGroups()
    }

    Box(Modifier.fillMaxSize().background(AppBg)) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 56.dp)) {
            SettingsTitle("Miscellaneous", onBack)
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp),
            ) {
                item { UserManagementItem(selectedSection) }
                item { AdminManagementItem(selectedSection) }
                item { ChatGroupsItem(selectedSection) }
                item { OfficeSettingsItem(selectedSection) }
                item {
                    MiscCard(Icons.Default.MusicNote, "Custom Tone", "Upload a notification tone") {
                        tonePicker.launch("audio/*")
                    }
                }
                // Placed above the section items, so every action on this screen reports in the
                // same spot whichever section is open.
                item { SettingsStatus(success, error) }
                // Only user management and chat groups add list items. Admin management and office
                // settings render outside the LazyColumn, after it in the Box.
                when (selectedSection.value) {
                    MiscSection.USER_MANAGEMENT -> {
                        item { SectionHeader("Create User") }
                        // Each form item object is remembered within its item slot and then
                        // invoked to draw the field.
                        item { with(remember { CreateUserFormEmployeeIdItem(employeeId) }) { invoke() } }
                        item { with(remember { CreateUserFormNameItem(name) }) { invoke() } }
                        item { with(remember { CreateUserFormEmailItem(email) }) { invoke() } }
                        item { with(remember { CreateUserFormPasswordItem(password) }) { invoke() } }
                        item {
                            SettingsButton("Create User") {
                                scope.launch {
                                    // The raw field values are sent to createUser, while the
                                    // message trims the id, so " E7 " reports "User E7 created".
                                    val result = repo.createUser(getCreateUserFormEmployeeId(employeeId),
                                        getCreateUserFormName(name), getCreateUserFormEmail(email),
                                        getCreateUserFormPassword(password))
                                    show(result, "User ${employeeId.value.trim()} created")
                                    // The fields are cleared only on success, so a failed attempt
                                    // keeps the input for correction.
                                    if (result.isSuccess) listOf(employeeId, name, email, password).forEach { it.value = "" }
                                }
                            }
                        }
                        item { SectionHeader("Ban User") }
                        item { remember { BanUserFormEmployeeIdItem(banEmployeeId) }(this) }
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Suspended", color = TextPrimary, modifier = Modifier.weight(1f))
                                // The change handler is remembered, so the Switch gets the same
                                // callback object on every recomposition.
                                Switch(checked = isSuspend.value, onCheckedChange = remember { BanUserFormSuspendToggle(isSuspend) })
                            }
                        }
                        item {
                            SettingsButton(if (isSuspend.value) "Suspend User" else "Lift Suspension") {
                                scope.launch {
                                    // The id is sent exactly as typed. The message reads isSuspend
                                    // after the call returns, so it reflects the switch position
                                    // at that moment.
                                    show(repo.setUserSuspended(banEmployeeId.value, isSuspend.value),
                                        if (isSuspend.value) "User suspended" else "Suspension lifted")
                                }
                            }
                        }
                    }
                    MiscSection.CHAT_GROUPS -> {
                        item { SectionHeader("Chat Groups") }
                        item { SettingsField("Group Name", groupName, { groupName = it }) }
                        item {
                            // A blank name disables the button, so createChatGroup is only reached
                            // with non-blank text.
                            SettingsButton("Create Group", enabled = groupName.isNotBlank()) {
                                scope.launch {
                                    val result = repo.createChatGroup(groupName, currentUserId)
                                    show(result, "Group $groupName created")
                                    if (result.isSuccess) groupName = ""
                                    // The list is refetched whether or not the create succeeded,
                                    // so it mirrors the backend state.
                                    groups = repo.fetchChatGroups()
                                }
                            }
                        }
                        // Keyed by groupId so rows keep their identity across refetches.
                        // LazyColumn requires these keys to be unique.
                        items(groups, key = { it.groupId }) { group ->
                            Card(Modifier.fillMaxWidth()) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(group.name, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                                        Text("${group.members.size} members", color = TextMuted, fontSize = 12.sp)
                                    }
                                    IconButton(onClick = {
                                        scope.launch {
                                            show(repo.deleteChatGroup(group.groupId), "Group ${group.name} deleted")
                                            // The list is refetched after every delete attempt,
                                            // including failed ones.
                                            groups = repo.fetchChatGroups()
                                        }
                                    }) {
                                        Icon(Icons.Default.Delete, contentDescription = "Delete ${group.name}", tint = Danger)
                                    }
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
        if (selectedSection.value == MiscSection.ADMIN_MANAGEMENT) {
            // Dismissing the dialog, by back press or an outside tap, runs backToUsers. That
            // changes the section and removes the dialog.
            Dialog(onDismissRequest = backToUsers) {
                // The dialog content object is remembered and invoked with the Card content's
                // receiver.
                Card { remember { AdminManagementDialogContent(backToUsers, adminTab) }(this) }
            }
        }
        // Drawn last in the Box, so it lies over the list. Its back action returns to user
        // management.
        if (selectedSection.value == MiscSection.OFFICE_SETTINGS) OfficeSettingsScreen(onBack = backToUsers)
    }
}

@Composable
internal fun CreateAdminForm() =
    AdminForm("Create Admin", pickAdmin = false, credentials = true) { _, u, p, _ -> createAdmin(u, p) }

@Composable
internal fun EditAdminForm() =
    AdminForm("Save Admin", pickAdmin = true, credentials = true) { id, u, p, _ -> updateAdmin(id, u, p) }

@Composable
internal fun DeleteAdminForm() =
    AdminForm("Delete Admin", pickAdmin = true, credentials = false) { id, _, _, _ -> deleteAdmin(id) }

@Composable
internal fun SuspendAdminForm() =
    AdminForm("Apply", pickAdmin = true, credentials = false, suspendSwitch = true) { id, _, _, s ->
        setAdminSuspended(id, s)
    }

/** One admin-management tab: pick an admin from the admins node and/or type credentials, then act. */
@Composable
private fun AdminForm(
    action: String,
    pickAdmin: Boolean,
    credentials: Boolean,
    suspendSwitch: Boolean = false,
    submit: suspend GhostAdminRepository.(adminId: String, username: String, password: String, suspend: Boolean) -> Result<Unit>,
) {
    // Each tab remembers its own repository and state, separate from the screen's, so its results
    // appear only in its own status line.
    val repo = remember { GhostAdminRepository() }
    val scope = rememberCoroutineScope()
    var admins by remember { mutableStateOf(emptyList<Admin>()) }
    var adminId by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var suspended by remember { mutableStateOf(true) }
    var success by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Admins are loaded once, when the form first composes, and only for forms that pick an admin.
    LaunchedEffect(Unit) { if (pickAdmin) admins = repo.fetchAdmins() }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when its adminId matches. With no chip tapped, adminId stays empty
        // and is still passed to submit.
        admins.forEach { a ->
            FilterChip(selected = adminId == a.adminId, onClick = { adminId = a.adminId },
                label = { Text("${a.username} (${a.role})") })
        }
        if (credentials) {
            SettingsField("Admin Username", username, { username = it })
            SettingsField("Admin Password", password, { password = it }, password = true)
        }
        if (suspendSwitch) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Suspended", color = TextPrimary, modifier = Modifier.weight(1f))
            Switch(checked = suspended, onCheckedChange = { suspended = it })
        }
        Spacer(Modifier.height(4.dp))
        SettingsButton(action) {
            scope.launch {
                // submit is an extension lambda, so repo becomes its receiver; for
                // SuspendAdminForm this amounts to repo.setAdminSuspended(adminId, suspended).
                val result = repo.submit(adminId, username, password, suspended)
                success = if (result.isSuccess) "Done" else ""
                error = result.exceptionOrNull()?.let { it.message ?: "Failed" } ?: ""
                // On success the credentials are cleared but adminId is kept. Picker forms refetch
                // admins so the chips reflect the change.
                if (result.isSuccess) { username = ""; password = ""; if (pickAdmin) admins = repo.fetchAdmins() }
            }
        }
        SettingsStatus(success, error)
    }
}

/** Reads the picked audio and its length in seconds (0 when unknown), then uploads it. */
private suspend fun uploadPickedTone(context: Context, repo: GhostAdminRepository, adminId: String, uri: Uri): Result<String> {
    // The read runs on IO. Any exception, or a null stream, becomes null and returns the failure
    // before any upload.
    val bytes = withContext(Dispatchers.IO) { runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
        ?: return Result.failure(Exception("Cannot read the audio file"))
    // Takes the file stem of the last path segment, for example "audio/ring.mp3" gives "ring.mp3"
    // and then "ring". A name without a dot is kept whole, and a null segment becomes "tone".
    val toneName = uri.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.') ?: "tone"
    // Duration metadata is in milliseconds and integer division truncates, so 4500 becomes 4.
    // Missing metadata makes !! throw, and runCatching turns that into 0. The finally block
    // releases the retriever on every path.
    val duration = runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, uri)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt() / 1000
            } finally { release() }
        }
    }.getOrDefault(0)
    return repo.uploadTone(bytes, adminId, toneName, duration)
}
