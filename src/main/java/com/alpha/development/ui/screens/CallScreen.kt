package com.alpha.development.ui.screens

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alpha.development.data.model.Call
import com.alpha.development.data.repository.CallRepository
import com.alpha.development.ui.components.Avatar
import com.alpha.development.ui.theme.appBg
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.danger
import com.alpha.development.ui.theme.surface2
import com.alpha.development.ui.theme.textMuted
import com.alpha.development.ui.theme.textPrimary
import com.alpha.development.util.WebRtcManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

@Composable
fun CallScreen(call: Call, isCaller: Boolean, myId: String, onEnd: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { CallRepository() }

    var status by remember { mutableStateOf(if (isCaller) "Calling…" else "Connecting…") }
    var micOn by remember { mutableStateOf(true) }
    var speakerOn by remember { mutableStateOf(false) }
    var connected by remember { mutableStateOf(false) }
    var callSeconds by remember { mutableStateOf(0) }

    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    // Track which remote candidates we've already added to avoid duplicates
    val addedCallerCands = remember { mutableSetOf<String>() }
    val addedCalleeCands = remember { mutableSetOf<String>() }

    // Remembered so one WebRtcManager lives across recompositions. Its callbacks write the status
    // and connected state declared above.
    val rtc = remember {
        WebRtcManager(
            context,
            onIceCandidate = { c ->
                val payload = "${c.sdpMid}|${c.sdpMLineIndex}|${c.sdp}"
                scope.launch {
                    // Write candidate for the other side to pick up
                    repo.sendCandidate(call.calleeId, call.callId, isCaller, payload)
                }
            },
            onConnected    = { connected = true; status = "Connected" },
            onDisconnected = { }
        )
    }

    // Configure audio
    LaunchedEffect(Unit) {
        // Voice-call mode with the earpiece as the default output. LaunchedEffect(speakerOn) then
        // applies the toggle.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = false
    }

    // Also runs on first composition with speakerOn false.
    LaunchedEffect(speakerOn) {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = speakerOn
    }

    LaunchedEffect(micOn) {
        rtc.setMicEnabled(micOn)
    }

    // Call duration timer
    LaunchedEffect(connected) {
        if (connected) {
            // Ticks once per second only while connected. LaunchedEffect cancels this loop at
            // delay when connected changes or the screen leaves composition.
            while (true) {
                delay(1000)
                callSeconds++
            }
        }
    }

    // Init WebRTC and start signaling
    LaunchedEffect(Unit) {
        rtc.init()
        // Only the caller creates an offer. The callee answers the offer it later observes in the
        // call record.
        if (isCaller) {
            rtc.createOffer { sdp ->
                scope.launch {
                    repo.sendOffer(call.calleeId, call.callId, sdp.description)
                }
            }
        }
    }

    // Listen for signaling events
    LaunchedEffect(Unit) {
        repo.observeCall(call.calleeId, call.callId).collect { data ->
            val state = data.state ?: return@collect

            when {
                // Either terminal state tears down the peer connection and leaves the screen.
                // return@collect only skips the rest of this snapshot, so signaling is not
                // processed after teardown.
                state == "CANCELLED" || state == "ENDED" -> {
                    rtc.close()
                    onEnd()
                    return@collect
                }
            }

            if (!isCaller) {
                // Callee: wait for offer, answer it
                val offer = data.offer as? String
                // The offer is answered only while status still reads "Connecting…". Once
                // onConnected or onError changes it, later snapshots carrying the same offer are
                // ignored, so status text doubles as the callee's answer-state flag.
                if (offer != null && status == "Connecting…") {
                    val sdp = SessionDescription(SessionDescription.Type.OFFER, offer)
                    rtc.createAnswer(offer = sdp,
                        onCreated = { answer ->
                            scope.launch { repo.sendAnswer(call.calleeId, call.callId, answer.description) }
                        },
                        onError = { status = "Connection failed"; onEnd() }
                    )
                }
                // Add caller's ICE candidate once
                val callerCand = data.callerCandidate as? String
                // observeCall re-emits the whole call record on every change. Set.add returns
                // false for a string already seen, so each distinct caller candidate reaches
                // addIceCandidate at most once.
                if (callerCand != null && addedCallerCands.add(callerCand)) {
                    // Splits on the "sdpMid|sdpMLineIndex|sdp" layout built in onIceCandidate. The
                    // limit of 3 keeps everything after the second "|" as the sdp field. A string
                    // with fewer than three fields is skipped.
                    val parts = callerCand.split("|", limit = 3)
                    if (parts.size == 3) {
                        rtc.addIceCandidate(IceCandidate(parts[0], parts[1].toInt(), parts[2]))
                    }
                }
            } else {
                // Caller: wait for answer
                val answer = data.answer as? String
                if (answer != null) {
                    rtc.setRemoteAnswer(SessionDescription(SessionDescription.Type.ANSWER, answer))
                }
                // Add callee's ICE candidate once
                val calleeCand = data.calleeCandidate as? String
                // Same one-time rule as on the callee side, keyed on the callee's candidate
                // strings.
                if (calleeCand != null && addedCalleeCands.add(calleeCand)) {
                    val parts = calleeCand.split("|", limit = 3)
                    if (parts.size == 3) {
                        rtc.addIceCandidate(IceCandidate(parts[0], parts[1].toInt(), parts[2]))
                    }
                }
            }
        }
    }

    // Restores normal audio routing however the screen is left, including exits that bypass the
    // end button. close may also run here after a terminal state or the end button already called
    // it.
    DisposableEffect(Unit) {
        onDispose {
            rtc.close()
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
        }
    }

    val otherName  = if (isCaller) call.calleeName  else call.callerName
    val otherPhoto = if (isCaller) ""               else call.callerPhoto

    Box(modifier = Modifier.fillMaxSize().background(appBg), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(80.dp))
            Avatar(name = otherName.ifBlank { "?" }, sizeDp = 120, photoUrl = otherPhoto)
            Spacer(Modifier.height(24.dp))
            Text(otherName.ifBlank { "Unknown" }, color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Shows minutes and zero-padded seconds once connected, e.g. 125 seconds gives "2:05".
            // Before that it shows the status text.
            Text(
                if (connected) "%d:%02d".format(callSeconds / 60, callSeconds % 60) else status,
                color = textMuted, fontSize = 15.sp
            )
            // Takes the remaining height so the controls sit at the bottom.
            Spacer(Modifier.weight(1f))

            Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                CallControl(if (micOn) Icons.Default.Mic else Icons.Default.MicOff, if (micOn) "Mute" else "Unmute",
                    if (micOn) surface2 else brandPrimary) { micOn = !micOn }
                CallControl(Icons.Default.VolumeUp, "Speaker",
                    if (speakerOn) brandPrimary else surface2) { speakerOn = !speakerOn }
            }
            Spacer(Modifier.height(32.dp))
            Box(
                modifier = Modifier.size(70.dp).clip(CircleShape).background(danger)
                    .clickable {
                        // Notifies the other side before local teardown. The same audio reset also
                        // runs in onDispose.
                        scope.launch { repo.endCall(call.calleeId, call.callId) }
                        rtc.close()
                        audioManager.mode = AudioManager.MODE_NORMAL
                        audioManager.isSpeakerphoneOn = false
                        onEnd()
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.CallEnd, "End", Modifier.size(32.dp), tint = Color.White)
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun CallControl(icon: ImageVector, label: String, bg: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(64.dp).clip(CircleShape).background(bg).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, label, Modifier.size(28.dp), tint = textPrimary)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = textMuted, fontSize = 12.sp)
    }
}
