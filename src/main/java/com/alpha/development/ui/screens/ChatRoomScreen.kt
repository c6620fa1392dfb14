/*
 * Renders a group chat room and drives its three ways of sending. Two effects keyed on the group
 * ID collect the repository's message stream and group stream into remembered state, which the
 * header, message list and dialogs read on each recomposition. Typed text goes into a local
 * pending list before its send coroutine starts. Images and voice recordings go through sendMedia,
 * which uploads the bytes first and only then sends a message carrying the returned URL. The
 * recorder held in state switches the input bar between record and stop, and boolean flags open
 * the members, add-member and rename dialogs, whose changes run as action objects in the screen's
 * coroutine scope.
 */
package com.alpha.development.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.alpha.development.data.model.ChatGroup
import com.alpha.development.data.model.ChatMessage
import com.alpha.development.data.repository.ChatRepository
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.data.repository.PairSecondComparator
import com.alpha.development.ui.components.Avatar
import com.alpha.development.ui.components.Chip
import com.alpha.development.ui.components.rememberRemoteBitmap
import com.alpha.development.ui.theme.appBg
import com.alpha.development.ui.theme.border
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.danger
import com.alpha.development.ui.theme.surface1
import com.alpha.development.ui.theme.surface2
import com.alpha.development.ui.theme.textMuted
import com.alpha.development.ui.theme.textPrimary
import com.alpha.development.util.VoicePlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A group's room: live messages (own texts shown as pending until the database has them), text,
 * image and voice messages (media uploaded to the backend, sent as its URL), read receipts, and for
 * admins the members (add/remove) and the group's name.
 */
@Composable
fun ChatRoomScreen(
    group: ChatGroup,
    currentUserId: String,
    currentUserName: String,
    isAdmin: Boolean,
    currentUserImage: String,
    onBack: () -> Unit,
    onStartGroupCall: (String, String) -> Unit = ChatRoomNoOpCallback,
    onCallMember: (String, String) -> Unit = ChatRoomNoOpCallback
) {
    // The context serves the toasts, the content resolver for picked images, the cache directory
    // for voice files and the microphone permission check.
    val context = LocalContext.current
    // remember keeps the reference returned by getInstance, so recompositions do not fetch it
    // again.
    val chatRepository = remember { ChatRepository.getInstance() }
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // These three stay MutableState holders rather than by-delegates because the holders
    // themselves are passed to MessageListCollector.
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val pendingMessages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    // Starts from the group argument so the header has a name and member count before observeGroup
    // emits; GroupCollector receives this holder.
    val liveGroup = remember { mutableStateOf<ChatGroup?>(group) }
    // Falls back to the argument when the holder is null; the header, the dialogs and the member
    // and rename actions all read current.
    val current = liveGroup.value ?: group
    var input by remember { mutableStateOf("") }
    var isUploading by remember { mutableStateOf(false) }
    var showMembers by remember { mutableStateOf(false) }
    var showAddMember by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }

    // Keyed on the group ID, so recomposition with the same group keeps one collection running,
    // and a different group cancels it and starts a new one.
    LaunchedEffect(group.groupId) {
        chatRepository.observeGroupMessages(group.groupId).collect(
            MessageListCollector(listState, messages, isLoading, pendingMessages, currentUserId, coroutineScope, chatRepository, group)
        )
    }
    // A separate effect with the same key, so the group stream is collected alongside the message
    // stream rather than after it.
    LaunchedEffect(group.groupId) { chatRepository.observeGroup(group.groupId).collect(GroupCollector(liveGroup)) }

    // Uploads media, then sends a message carrying the URL the backend returned.
    fun sendMedia(fileName: String, bytes: ByteArray?, mimeType: String, type: String, durationMs: Long = 0L) {
        // Returns at once; the upload and send run in the screen's scope and are cancelled if the
        // screen leaves composition.
        coroutineScope.launch {
            // While true, the image and mic buttons are disabled and the text field's placeholder
            // reads Uploading….
            isUploading = true
            // Null bytes become a failure without calling uploadMedia, so a failed read still ends
            // in the error toast below.
            val url = if (bytes == null) Result.failure(Exception("No data")) else chatRepository.uploadMedia(fileName, bytes, mimeType)
            // The message is sent only when the upload produced a URL, with empty text, the media
            // type and the duration. If the upload fails, getOrNull is null and sent is false, so
            // picking an image ends in "Failed to send image".
            val sent = url.getOrNull()?.let {
                chatRepository.sendMessage(group.groupId, currentUserId, currentUserName, "", type, it, durationMs, currentUserImage).isSuccess
            } ?: false
            // Cleared before the toast whichever way the send went, re-enabling the media buttons.
            isUploading = false
            if (!sent) Toast.makeText(context, "Failed to send $type", Toast.LENGTH_SHORT).show()
        }
    }

    // Trims the input; blank or whitespace-only input sends nothing and leaves the field as it is.
    val sendText: () -> Unit = {
        val text = input.trim()
        if (text.isNotEmpty()) {
            // The field is cleared at once, before the network call, so typing can continue while
            // the send runs.
            input = ""
            // The local entry is shown straight away. Its ID doubles as the LazyColumn key, and
            // the nanoTime suffix keeps two quick sends of the same text from sharing a key.
            pendingMessages.value = pendingMessages.value + ChatMessage(
                messageId = "pending-${System.nanoTime()}", groupId = group.groupId, senderId = currentUserId,
                senderName = currentUserName, senderPhotoUrl = currentUserImage, text = text, timestamp = System.currentTimeMillis()
            )
            // On success this block leaves the pending entry in place; pendingMessages is also
            // held by MessageListCollector.
            coroutineScope.launch {
                val result = chatRepository.sendMessage(group.groupId, currentUserId, currentUserName, text, senderPhotoUrl = currentUserImage)
                if (result.isFailure) {
                    // Matches by text, not ID, so every pending entry with the same text is
                    // dropped together.
                    pendingMessages.value = pendingMessages.value.filter { it.text != text }
                    Toast.makeText(context, "Failed to send message", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // GetContent hands back null when the picker is cancelled, and then nothing happens.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) coroutineScope.launch {
            // Reading and decoding run on the IO dispatcher. A null stream, a failed decode or any
            // exception all give null bytes, which sendMedia turns into the failure toast.
            val bytes = withContext(Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let(::compressBitmap) }.getOrNull()
            }
            // A timestamped name for each upload, with JPEG as the declared type.
            sendMedia("image_${System.currentTimeMillis()}.jpg", bytes, "image/jpeg", "image")
        }
    }

    // Voice: the mic starts recording to a cache file; the second tap stops and sends it.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    // The time recording began, in epoch milliseconds, read by stopRecording to work out the clip
    // length.
    val recordStart = remember { mutableLongStateOf(0L) }
    // One path per group in the cache directory, reused by every recording in this room.
    val voiceFile = remember { File(context.cacheDir, "voice_${group.groupId}.m4a") }
    // A grant does not start recording; the user has to tap the mic again after allowing it.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(context, "Microphone permission is needed", Toast.LENGTH_SHORT).show()
    }
    // Without RECORD_AUDIO it only asks for the permission and returns without recording.
    val startRecording: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            askMic.launch(Manifest.permission.RECORD_AUDIO)
        } else try {
            // API 31 and later take the context constructor; older versions use the deprecated
            // no-argument one.
            @Suppress("DEPRECATION")
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. A step out of order throws, and the catch below turns any such exception into
            // a toast.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(voiceFile.absolutePath)
            r.prepare()
            r.start()
            // Stored only after start succeeds, so a failed setup leaves the recorder null and the
            // bar stays in record mode.
            recorder.value = r
            // Recorded after start, so the clip length leaves out the setup time.
            recordStart.longValue = System.currentTimeMillis()
        } catch (e: Exception) {
            Toast.makeText(context, "Cannot record audio", Toast.LENGTH_SHORT).show()
        }
    }
    // Does nothing when no recorder is held, so an extra stop tap is ignored.
    val stopRecording: () -> Unit = {
        recorder.value?.let { r ->
            recorder.value = null
            // For example, a start at 10,000 ms and a tap at 14,500 ms give 4,500 ms, shown as
            // 0:04.
            val duration = System.currentTimeMillis() - recordStart.longValue
            // stop() throws when no valid audio was captured, as on a very short tap. The
            // exception is swallowed so release still runs and the file read below decides what
            // happens.
            runCatching { r.stop() }
            r.release()
            // An unreadable or empty file gives null, which sendMedia reports as "Failed to send
            // voice".
            val bytes = runCatching { voiceFile.readBytes() }.getOrNull()?.takeIf { it.isNotEmpty() }
            // Only voice messages pass a duration; images keep the default 0.
            sendMedia("voice_${System.currentTimeMillis()}.m4a", bytes, "audio/mp4", "voice", duration)
        }
    }

    // Header, message area and input bar stacked top to bottom.
    Column(Modifier.fillMaxSize().background(appBg)) {
        // Top bar
        Row(
            Modifier.fillMaxWidth().background(surface1).padding(top = 32.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The header reads current, so a rename or member change shows once the group stream
            // emits.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary) }
            Avatar(name = current.name, size = 40, gradient = true, photoUrl = current.photoUrl)
            // Tapping the name block opens the members dialog.
            Column(Modifier.weight(1f).padding(start = 10.dp).clickable { showMembers = true }) {
                Text(current.name, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("${current.members.size} members", color = textMuted, fontSize = 12.sp)
            }
            // Passes current's ID and name to the caller's call handler.
            IconButton(onClick = { onStartGroupCall(current.groupId, current.name) }) {
                Icon(Icons.Filled.Call, "Group call", tint = brandPrimary)
            }
            // isAdmin only decides which controls appear here: rename, remove and add member.
            if (isAdmin) {
                IconButton(onClick = { showRename = true }) { Icon(Icons.Filled.Edit, "Rename group", tint = textPrimary) }
            }
        }

        // The weight gives the message area all the height left between the header and the input
        // bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The spinner or the empty text is drawn under the list, which is composed in every
            // branch.
            if (isLoading.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = brandPrimary)
            } else if (messages.value.isEmpty() && pendingMessages.value.isEmpty()) {
                Text("No messages yet", color = textMuted, modifier = Modifier.align(Alignment.Center))
            }
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 10.dp), state = listState) {
                // Database messages come first and pending ones last, so unsent text sits at the
                // bottom. Keys must stay unique across both lists.
                items(messages.value, key = { it.messageId }) { msg -> MessageBubble(msg, msg.senderId == currentUserId, pending = false) }
                // Pending entries are always the user's own, so they are right-aligned and marked
                // as sending.
                items(pendingMessages.value, key = { it.messageId }) { msg -> MessageBubble(msg, mine = true, pending = true) }
            }
        }

        ChatInputBar(
            text = input,
            onTextChange = { input = it },
            isRecording = recorder.value != null,
            isUploading = isUploading,
            onSend = sendText,
            onPickImage = { pickImage.launch("image/*") },
            onStartRecording = startRecording,
            onStopRecording = stopRecording
        )
    }

    // Opened by tapping the header name block and closed by dismiss, Close or a call action.
    if (showMembers) {
        AlertDialog(
            onDismissRequest = { showMembers = false },
            containerColor = surface1,
            title = { Text("Members", color = textPrimary) },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Sorted by display name on each recomposition, with userId as the key, so
                    // empty names sort before the others.
                    items(current.members.values.sortedBy { it.displayName }, key = { it.userId }) { m ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A blank display name falls back to the user ID, both for the avatar
                            // and for the label.
                            Avatar(name = m.displayName.ifBlank { m.userId }, size = 32)
                            Text(m.displayName.ifBlank { m.userId }, color = textPrimary, modifier = Modifier.weight(1f).padding(start = 8.dp))
                            // The chip shows only for the exact role string "admin".
                            if (m.role == "admin") Chip("admin", brandPrimary)
                            // The user's own row gets neither call nor remove, so an admin cannot
                            // remove themselves from this list.
                            if (m.userId != currentUserId) {
                                // The dialog closes before the caller's handler runs.
                                IconButton(onClick = { showMembers = false; onCallMember(m.userId, m.displayName) }) {
                                    Icon(Icons.Filled.Call, "Call ${m.displayName}", tint = brandPrimary)
                                }
                                // The action object is built with the current group and invoked at
                                // once inside the coroutine.
                                if (isAdmin) IconButton(onClick = {
                                    coroutineScope.launch { RemoveMemberAction(chatRepository, current, m.userId, context, m.displayName)() }
                                }) { Icon(Icons.Filled.PersonRemove, "Remove ${m.displayName}", tint = danger) }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                if (isAdmin) TextButton(onClick = { showAddMember = true }) {
                    // No content description, because the text beside the icon already labels the
                    // button.
                    Icon(Icons.Filled.PersonAdd, null, tint = brandPrimary)
                    Text(" Add member", color = brandPrimary)
                }
            },
            dismissButton = { TextButton(onClick = { showMembers = false }) { Text("Close", color = textMuted) } }
        )
    }

    // Shown on top of the members dialog, which stays open underneath.
    if (showAddMember) {
        // Employees not yet in the group as (id, name), by name.
        val candidates by produceState<List<Pair<String, String>>?>(null, current.members.keys) {
            // Keeps employees not yet in the group as (id, name) pairs, using the username when
            // the full name is blank, and sorts them with PairSecondComparator.
            value = FirebaseAuthRepository.getInstance(context).fetchEmployees()
                .filter { it.employeeId !in current.members.keys }
                .map { it.employeeId to it.fullName.ifBlank { it.username } }
                .sortedWith(PairSecondComparator())
        }
        AlertDialog(
            onDismissRequest = { showAddMember = false },
            containerColor = surface1,
            title = { Text("Add member", color = textPrimary) },
            text = {
                val list = candidates
                when {
                    // Null means the fetch has not finished; an empty list means every employee is
                    // already a member.
                    list == null -> CircularProgressIndicator(color = brandPrimary)
                    list.isEmpty() -> Text("Everyone is already a member", color = textMuted)
                    else -> LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Keyed by employee ID, with each pair destructured into id and name.
                        items(list, key = { it.first }) { (id, name) ->
                            Text(name, color = textPrimary, modifier = Modifier.fillMaxWidth().clickable {
                                // Only this dialog closes, so the user returns to the members
                                // list.
                                showAddMember = false
                                coroutineScope.launch { AddMemberAction(chatRepository, current, id, context, name)() }
                            }.padding(vertical = 10.dp))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showAddMember = false }) { Text("Cancel", color = textMuted) } }
        )
    }

    // Opened from the header's edit button, which appears only for admins.
    if (showRename) {
        // The remembered name leaves composition whenever the dialog closes, so each opening
        // starts again from current.name.
        var newName by remember { mutableStateOf(current.name) }
        AlertDialog(
            onDismissRequest = { showRename = false },
            containerColor = surface1,
            title = { Text("Rename group", color = textPrimary) },
            text = {
                OutlinedTextField(
                    newName, { newName = it }, singleLine = true, label = { Text("Group name") },
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textPrimary, unfocusedTextColor = textPrimary)
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showRename = false
                    coroutineScope.launch { RenameGroupAction(chatRepository, current, newName.trim())() }
                }, enabled = newName.isNotBlank()) { Text("Save", color = brandPrimary) }
            },
            dismissButton = { TextButton(onClick = { showRename = false }) { Text("Cancel", color = textMuted) } }
        )
    }
}

/**
 * Own messages align right with no sender label; other users' messages align left under the
 * sender's name.
 */
@Composable
private fun MessageBubble(msg: ChatMessage, mine: Boolean, pending: Boolean) {
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        if (!mine) Text(msg.senderName, color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(start = 6.dp))
        Column(
            Modifier.widthIn(max = 280.dp)
                .background(if (mine) brandPrimary else surface2, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // Own bubbles use a fixed content colour on the brand background; other bubbles use
            // textPrimary. The same colour tints the voice controls and the time line.
            val content = if (mine) Color(0xFF003322) else textPrimary
            // Only "image" and "voice" get media views; any other type shows the message text.
            when (msg.type) {
                "image" -> RemoteImage(msg.mediaUrl)
                "voice" -> VoiceClip(msg, content)
                else -> Text(msg.text, color = content, fontSize = 15.sp)
            }
            // A 24-hour clock in the device locale, built from the epoch-millisecond timestamp on
            // each recomposition.
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(msg.timestamp))
            // Own messages: pending until the database has them, then sent, then read by others.
            val status = when {
                !mine -> ""
                pending -> " · Sending…"
                msg.readBy.keys.any { it != msg.senderId } -> " · Read"
                else -> " · Sent"
            }
            // For example "14:05 · Read", right-aligned at reduced alpha.
            Text(time + status, color = content.copy(alpha = 0.7f), fontSize = 10.sp, modifier = Modifier.align(Alignment.End))
        }
    }
}

/**
 * While rememberRemoteBitmap gives null, a spinner fills a box of the same 220 dp size, so the
 * bubble keeps its size when the image arrives.
 */
@Composable
private fun RemoteImage(url: String) {
    rememberRemoteBitmap(url)?.let {
        Image(it.asImageBitmap(), "Photo", Modifier.size(220.dp).background(border, RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
    } ?: Box(Modifier.size(220.dp), Alignment.Center) { CircularProgressIndicator(color = brandPrimary) }
}

/**
 * Each bubble has its own playing flag.
 */
@Composable
private fun VoiceClip(msg: ChatMessage, tint: Color) {
    var playing by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The flag takes the Boolean that VoicePlayer.toggle returns; the lambda handed to toggle
        // is the only other place that sets it back to false.
        IconButton(onClick = { playing = VoicePlayer.toggle(msg.mediaUrl) { playing = false } }) {
            Icon(if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow, if (playing) "Stop voice message" else "Play voice message", tint = tint)
        }
        // Integer division drops the partial second. For example, 75,500 ms gives 75 s and is
        // shown as 1:15.
        val seconds = msg.mediaDurationMs / 1000
        Text("Voice message %d:%02d".format(seconds / 60, seconds % 60), color = tint, fontSize = 14.sp)
    }
}

/**
 * Stateless; the screen owns the text, the recording and upload flags, and every action.
 */
@Composable
private fun ChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    isRecording: Boolean,
    isUploading: Boolean,
    onSend: () -> Unit = ChatInputBarNoOpSend,
    onPickImage: () -> Unit = ChatInputBarNoOpPickImage,
    onStartRecording: () -> Unit = ChatInputBarNoOpStartRecording,
    onStopRecording: () -> Unit = ChatInputBarNoOpStopRecording
) {
    Row(
        Modifier.fillMaxWidth().background(surface1).padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Disabled during an upload or a recording, so only one media send runs at a time.
        IconButton(onClick = onPickImage, enabled = !isUploading && !isRecording) {
            Icon(Icons.Filled.Image, "Send image", tint = textMuted)
        }
        // While recording, the field shows empty and is disabled; the typed text stays in the
        // caller's state and comes back when recording stops.
        OutlinedTextField(
            value = if (isRecording) "" else text,
            onValueChange = onTextChange,
            modifier = Modifier.weight(1f),
            enabled = !isRecording,
            placeholder = { Text(if (isRecording) "Recording…" else if (isUploading) "Uploading…" else "Message", color = textMuted) },
            maxLines = 4,
            shape = RoundedCornerShape(20.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                focusedBorderColor = brandPrimary, unfocusedBorderColor = border
            )
        )
        Spacer(Modifier.width(2.dp))
        // The mic shows when the text is blank, and stop shows throughout a recording; send
        // appears only when there is text and no recording.
        if (text.isBlank() || isRecording) {
            // Disabled during an upload, so a new recording cannot start before the last send
            // ends.
            IconButton(onClick = if (isRecording) onStopRecording else onStartRecording, enabled = !isUploading) {
                Icon(if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic, if (isRecording) "Stop and send voice message" else "Record voice message", tint = if (isRecording) danger else brandPrimary)
            }
        } else {
            // The bar does not check for blank text itself; sendText trims the text and ignores it
            // when empty.
            IconButton(onClick = onSend) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = brandPrimary) }
        }
    }
}
