/*
 * Compose screens for voice calls: a one-to-one call driven by WebRtcManager, an incoming-call
 * prompt, and a group call that only polls a participant count. In CallScreen, the ICE callback
 * writes each local candidate through CallRepository. The init effect starts WebRTC and, for the
 * caller only, creates an offer. A third effect collects the call record into CallStatusCollector,
 * which receives the candidate sets, the status and connected state holders, the scope and the
 * repository, so it can change what the screen shows. On leaving composition, CallScreenDisposable
 * receives the manager and AudioManager.
 */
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
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.alpha.development.data.repository.GroupCallRepository
import com.alpha.development.ui.components.Avatar
import com.alpha.development.ui.theme.appBg
import com.alpha.development.ui.theme.brandPrimary
import com.alpha.development.ui.theme.danger
import com.alpha.development.ui.theme.surface2
import com.alpha.development.ui.theme.textMuted
import com.alpha.development.ui.theme.textPrimary
import com.alpha.development.util.WebRtcManager
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Status and connected are kept as MutableState holders, not only as delegates, because the
 * holders themselves go to CallStatusCollector. The `by` delegates read the same holders, so a
 * write from the collector recomposes this screen.
 */
@Composable
fun CallScreen(call: Call, isCaller: Boolean, myId: String, onEnd: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { CallRepository() }

    // The caller starts at "Calling…" and the callee at "Connecting…". This text shows only until
    // connected turns true; after that the timer replaces it.
    val statusState = remember { mutableStateOf(if (isCaller) "Calling…" else "Connecting…") }
    var status by statusState
    var micOn by remember { mutableStateOf(true) }
    var speakerOn by remember { mutableStateOf(false) }
    val connectedState = remember { mutableStateOf(false) }
    var connected by connectedState
    // Counts whole seconds after connected turns true; nothing in this screen resets it.
    var callSeconds by remember { mutableStateOf(0) }

    // The cast assumes AUDIO_SERVICE returns an AudioManager; any other result throws
    // ClassCastException.
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    // Track which remote candidates we've already added to avoid duplicates
    val addedCallerCands = remember { mutableSetOf<String>() }
    // Both sets are remembered so they survive recomposition; they are passed to the collector,
    // which owns the dedup checks.
    val addedCalleeCands = remember { mutableSetOf<String>() }

    // Remembered so one manager exists per screen instance; its callbacks capture scope, repo,
    // call and isCaller from the first composition. A candidate is flattened as sdpMid,
    // sdpMLineIndex and sdp joined by "|", so sdpMid "0" with index 0 gives a payload starting
    // "0|0|". onConnected flips both state values, which starts the timer; onDisconnected changes
    // nothing, so connected never returns to false here.
    val rtc = remember {
        WebRtcManager(
            context,
            onIceCandidate = { c ->
                val payload = "${c.sdpMid}|${c.sdpMLineIndex}|${c.sdp}"
                scope.launch {
                    // Write candidate for the other side to pick up
                    sendCandidate(isCaller, repo, call, payload)
                }
            },
            onConnected    = { connected = true; status = "Connected" },
            onDisconnected = { }
        )
    }

    // Configure audio
    LaunchedEffect(Unit) {
        // Runs once on first composition and puts audio into communication mode with the earpiece
        // as the route.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = false
    }

    // Also runs on first composition with false, then again on each Speaker toggle.
    LaunchedEffect(speakerOn) {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = speakerOn
    }

    // Runs once at start with true and again on each Mute/Unmute toggle.
    LaunchedEffect(micOn) {
        rtc.setMicEnabled(micOn)
    }

    // Call duration timer
    LaunchedEffect(connected) {
        // The loop ends only when the effect is cancelled, either on leaving the screen or if
        // connected changes. If connected went back to false, the count would stop and keep its
        // value.
        if (connected) {
            while (true) {
                delay(1000)
                callSeconds++
            }
        }
    }

    // Init WebRTC and start signaling
    LaunchedEffect(Unit) {
        // init runs before createOffer in the same coroutine. The callee sends no offer from here.
        rtc.init()
        if (isCaller) {
            rtc.createOffer(CallOfferSender(scope, repo, call))
        }
    }

    // Listen for signaling events
    LaunchedEffect(Unit) {
        // Both sides observe the record under the callee's id. collect suspends for the life of
        // the screen, or until the flow completes.
        repo.observeCall(call.calleeId, call.callId).collect(CallStatusCollector(
            onEnd, isCaller, rtc, addedCalleeCands, addedCallerCands, connectedState, statusState, scope, repo, call
        ))
    }

    DisposableEffect(Unit) { CallScreenDisposable(rtc, audioManager) }

    // The caller shows the callee's name but an empty photo; only callerPhoto comes from the Call
    // model here.
    val otherName  = if (isCaller) call.calleeName  else call.callerName
    val otherPhoto = if (isCaller) ""               else call.callerPhoto

    Box(modifier = Modifier.fillMaxSize().background(appBg), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(80.dp))
            // A blank name gives "?" in the avatar and "Unknown" in the title.
            Avatar(name = otherName.ifBlank { "?" }, size = 120, photoUrl = otherPhoto)
            Spacer(Modifier.height(24.dp))
            Text(otherName.ifBlank { "Unknown" }, color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Minutes are unpadded and seconds are padded to two digits, so 125 seconds shows
            // "2:05".
            Text(
                if (connected) "%d:%02d".format(callSeconds / 60, callSeconds % 60) else status,
                color = textMuted, fontSize = 15.sp
            )
            Spacer(Modifier.weight(1f))

            Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                // The button turns brandPrimary while muted so the muted state stands out; the
                // label names the action the tap will take.
                CallControl(if (micOn) Icons.Default.Mic else Icons.Default.MicOff, if (micOn) "Mute" else "Unmute",
                    if (micOn) surface2 else brandPrimary) { micOn = !micOn }
                CallControl(Icons.Default.VolumeUp, "Speaker",
                    if (speakerOn) brandPrimary else surface2) { speakerOn = !speakerOn }
            }
            Spacer(Modifier.height(32.dp))
            Box(
                modifier = Modifier.size(70.dp).clip(CircleShape).background(danger)
                    .clickable {
                        // Notifies the other side before local teardown; NonCancellable because onEnd
                        // closes this screen and its scope. The same audio reset also runs in onDispose.
                        scope.launch(NonCancellable) { repo.endCall(call.calleeId, call.callId) }
                        // endCall is launched and not awaited, so close, the audio reset and onEnd
                        // run at once without waiting for the backend write.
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

/** Ringing view of an incoming call: who calls, with Decline and Answer. */
@Composable
fun IncomingCallScreen(call: Call, onAnswer: () -> Unit, onDecline: () -> Unit) {
    // Holds no state; the two callbacks are passed straight to the buttons.
    Column(
        modifier = Modifier.fillMaxSize().background(appBg).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(80.dp))
        Avatar(name = call.callerName.ifBlank { "?" }, size = 120, photoUrl = call.callerPhoto)
        Spacer(Modifier.height(24.dp))
        Text(call.callerName.ifBlank { "Unknown" }, color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Incoming voice call…", color = textMuted, fontSize = 15.sp)
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(56.dp)) {
            // Decline sits left of Answer, 56dp apart.
            CallControl(Icons.Default.CallEnd, "Decline", danger, onDecline)
            CallControl(Icons.Default.Call, "Answer", brandPrimary, onAnswer)
        }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * A chat room's group call: tells the backend it started, takes a token for this user and shows
 * how many take part until Leave. The app carries no media for group calls.
 */
@Composable
fun GroupCallScreen(room: String, groupName: String, myId: String, myName: String, repo: GroupCallRepository, onLeave: () -> Unit) {
    var status by remember { mutableStateOf("Starting…") }
    var participants by remember { mutableStateOf(0) }
    // Keyed by room, so a different room cancels the loop and starts the call again.
    LaunchedEffect(room) {
        repo.startCall(room, groupName, myId, myName)
        // The token is only tested for null and is not kept; a null result shows the failure text,
        // but polling still goes on.
        status = if (repo.getToken(room, myId, myName) != null) "In call" else "Could not join the call"
        while (true) {
            // The first count is read right after the token request, then every 5 seconds until
            // the screen leaves composition.
            participants = repo.activeParticipants(room)
            delay(5000)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(appBg).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(80.dp))
        Avatar(name = groupName.ifBlank { "?" }, size = 120, gradient = true)
        Spacer(Modifier.height(24.dp))
        Text(groupName, color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(status, color = textMuted, fontSize = 15.sp)
        Text("$participants in call", color = textMuted, fontSize = 15.sp)
        Spacer(Modifier.weight(1f))
        CallControl(Icons.Default.CallEnd, "Leave", danger, onLeave)
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Draws a 64dp circle with a 28dp icon and a caption below it; the label also serves as the icon's
 * content description.
 */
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

/**
 * Writes the holder's value, so a composable reading it through a delegate, such as CallScreen's
 * status, recomposes.
 */
internal fun setCallScreenStatus(state: MutableState<String>, value: String) { state.value = value }

/**
 * Returns the holder's current value, the same value CallScreen's connected delegate reads.
 */
internal fun isCallScreenConnected(state: MutableState<Boolean>): Boolean = state.value
