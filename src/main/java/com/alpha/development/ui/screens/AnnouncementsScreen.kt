/*
 * Lets an admin write an announcement with a normal or high priority, post it, and see or delete
 * every announcement. All form and list state lives in remembered holders inside this composable.
 * Posting and deleting run in coroutines from the screen's scope and are handed the MutableState
 * holders themselves rather than their values. The list is loaded once, when the screen first
 * appears.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.data.model.Announcement
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.components.Card
import com.alpha.development.ui.components.Chip
import com.alpha.development.ui.components.SectionHeader
import com.alpha.development.ui.theme.Danger
import com.alpha.development.ui.theme.TextMuted
import com.alpha.development.ui.theme.TextPrimary
import kotlinx.coroutines.launch

/** Admin overlay: post an announcement, list all of them, delete one. */
@Composable
fun AnnouncementsScreen(onBack: () -> Unit, currentUserName: String) {
    val context = LocalContext.current
    val repo = remember { FirebaseAuthRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val priority = remember { mutableStateOf("normal") }
    val isSending = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val announcements = remember { mutableStateOf(emptyList<Announcement>()) }

    // Keyed on Unit, so the fetch runs once on entry and not on each recomposition. Until it
    // returns, the list is empty and the empty-list text shows.
    LaunchedEffect(Unit) { announcements.value = repo.fetchAnnouncements() }

    SettingsOverlay("Announcements", onBack) {
        SettingsField("Title", title.value, { title.value = it })
        SettingsField("Message", message.value, { message.value = it }, singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Priority is kept as one of these two plain strings, and only "high" gets a chip in
            // the list below.
            listOf("normal", "high").forEach { p ->
                FilterChip(selected = priority.value == p, onClick = { priority.value = p }, label = { Text(p) })
            }
        }
        SettingsButton(
            text = if (isSending.value) "Posting..." else "Post Announcement",
            enabled = !isSending.value && title.value.isNotBlank() && message.value.isNotBlank(),
        ) {
            // isSending is raised in the click itself, before the coroutine starts, so the button
            // disables at once and a quick second tap cannot post twice. Old messages are cleared
            // so that only this attempt's outcome shows.
            isSending.value = true
            statusMessage.value = ""
            errorMessage.value = ""
            // The scope belongs to this composable, so leaving the screen cancels a post that is
            // still running.
            scope.launch {
                createAnnouncementAction(repo, currentUserName, title, message, priority, isSending,
                    statusMessage, errorMessage, announcements)
            }
        }
        SettingsStatus(statusMessage.value, errorMessage.value)
        SectionHeader("All Announcements")
        if (announcements.value.isEmpty()) Text("No announcements yet", color = TextMuted, fontSize = 13.sp)
        announcements.value.forEach { a ->
            Card(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(a.title, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                        Text(a.message, color = TextMuted, fontSize = 13.sp)
                        Text("By ${a.createdBy}", color = TextMuted, fontSize = 11.sp)
                    }
                    if (a.priority == "high") Chip("High", Danger)
                    // Each delete runs in its own coroutine and is given the announcement together
                    // with the list holder.
                    IconButton(onClick = { scope.launch { deleteAnnouncementAction(repo, a, announcements) } }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete ${a.title}", tint = Danger)
                    }
                }
            }
        }
    }
}
