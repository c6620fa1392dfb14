/*
 * Shows the current user's chat groups as a searchable list, with a back button. Ghost admins also
 * get a button to the group management section. Groups arrive as a stream from the chat repository
 * and are filtered here by name, and tapping a row hands the group back to the caller. Each row
 * shows the group's last message as sender and preview with its time, or the member count when
 * there is no last message.
 */
package com.alpha.development.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.data.model.ChatGroup
import com.alpha.development.data.model.ChatMessage
import com.alpha.development.data.repository.ChatRepository
import com.alpha.development.ui.components.Avatar
import com.alpha.development.ui.theme.border
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.textMuted
import com.alpha.development.ui.theme.textPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Chat tab: the groups the user belongs to, newest activity first, filtered by name. Groups
 * are created from the ghost admin's chat-groups section, which ghost admins reach from here.
 */
@Composable
fun ChatListScreen(
    currentUserId: String,
    currentUserName: String,
    isAdmin: Boolean,
    isGhostAdmin: Boolean,
    onBack: () -> Unit,
    onSelectGroup: (ChatGroup) -> Unit,
    onShowGhostAdminMisc: () -> Unit
) {
    // The repository is remembered, and the group stream is remembered per user id. Recomposition
    // therefore does not start a new subscription, while a change of user does.
    val repo = remember { ChatRepository.getInstance() }
    // null until the first emission, shown as loading.
    val groups by remember(currentUserId) { repo.observeUserGroups(currentUserId) }
        .collectAsState(initial = null)
    val searchQuery = remember { mutableStateOf("") }
    // The query is trimmed and matched anywhere in the name, ignoring case. An empty or all-space
    // query matches every name, so all groups show. While the stream is still loading, orEmpty()
    // gives an empty list.
    val shown = groups.orEmpty().filter { it.name.contains(searchQuery.value.trim(), ignoreCase = true) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 48.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary)
            }
            Text("Chats", color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (isGhostAdmin) {
                IconButton(onClick = onShowGhostAdminMisc) {
                    Icon(Icons.Filled.AdminPanelSettings, "Manage groups", tint = brandPrimary)
                }
            }
        }
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            placeholder = { Text("Search groups", color = textMuted) },
            leadingIcon = { Icon(Icons.Filled.Search, null, tint = textMuted) },
            trailingIcon = {
                if (searchQuery.value.isNotEmpty()) {
                    // The clear action is remembered only while the icon stays shown, and it is
                    // built again each time the icon reappears after the query was emptied.
                    IconButton(onClick = remember { ClearSearchAction(searchQuery) }) {
                        Icon(Icons.Filled.Close, "Clear search", tint = textMuted)
                    }
                }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                focusedBorderColor = brandPrimary, unfocusedBorderColor = border
            )
        )
        // Order matters here. null means the groups are still loading and must be tested first, or
        // an empty filtered list would show a no-groups text before any data arrives.
        when {
            groups == null -> Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                CircularProgressIndicator(color = brandPrimary)
            }
            // When the user has no groups the text says so. Otherwise the groups exist but none
            // match, and the query is quoted as typed, without trimming.
            shown.isEmpty() -> Text(
                if (groups.isNullOrEmpty()) "No groups yet" else "No groups match \"${searchQuery.value}\"",
                color = textMuted, modifier = Modifier.padding(vertical = 24.dp)
            )
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // LazyColumn keys must be unique, so each groupId may appear only once in the
                // list.
                items(shown, key = { it.groupId }) { group ->
                    ChatGroupRow(group, currentUserId) { onSelectGroup(group) }
                }
            }
        }
    }
}

@Composable
private fun ChatGroupRow(group: ChatGroup, currentUserId: String, onClick: () -> Unit) {
    val last = group.lastMessage
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(name = group.name, size = 48, gradient = true, photoUrl = group.photoUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(group.name, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            // For example, a last image message sent by the current user reads "You: Photo", and a
            // group of 3 with no last message shows "3 members".
            Text(
                if (last == null) "${group.members.size} members"
                else (if (last.senderId == currentUserId) "You" else last.senderName) + ": " + messagePreview(last),
                color = textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        if (last != null) {
            // The timestamp is read as epoch milliseconds and shown as hours and minutes only,
            // with no date, in the device's time zone.
            Text(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(last.timestamp)), color = textMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Maps a message type to its preview text. "image" and "voice" get fixed labels, and any other
 * type shows the message text.
 */
internal fun messagePreview(message: ChatMessage): String = when (message.type) {
    "image" -> "Photo"
    "voice" -> "Voice message"
    else -> message.text
}
