/*
 * Collects call document snapshots. For each one it ends the screen on a missing or terminal call,
 * updates the caller's status text, applies remote SDP and feeds new remote ICE candidates into
 * WebRTC. isCaller fixes the roles: the caller reads the answer and callee candidates, and the
 * callee reads the offer and caller candidates. The two seen-key sets persist across emissions, so
 * each candidate key is handled once.
 */
package com.alpha.development.ui.screens

import androidx.compose.runtime.MutableState
import com.alpha.development.data.model.Call
import com.alpha.development.data.repository.CallRepository
import com.alpha.development.util.WebRtcManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Observes the call doc and drives WebRTC state transitions.
 */
class CallStatusCollector(
    private val onEnd: () -> Unit,
    private val isCaller: Boolean,
    private val rtc: WebRtcManager,
    private val addedCalleeCands: MutableSet<String>,
    private val addedCallerCands: MutableSet<String>,
    private val connectedState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val scope: CoroutineScope,
    private val repo: CallRepository,
    private val call: Call
) : FlowCollector<Call?> {

    override suspend fun emit(value: Call?) {
        // A null snapshot is treated as a deleted call and ends the screen.
        if (value == null) { onEnd(); return }
        when (value.status) {
            "declined", "ended", "missed" -> { onEnd(); return }
            "answered" -> {
                // Only the caller shows status here; while connectedState is false the text is
                // Connecting….
                if (isCaller) {
                    setCallScreenStatus(
                        statusState,
                        if (isCallScreenConnected(connectedState)) "Connected" else "Connecting…"
                    )
                }
            }
        }
        // Apply remote answer (caller-side only)
        if (isCaller && value.answerSdp.isNotBlank()) {
            rtc.setRemoteAnswer(value.answerSdp)
        }
        // Apply remote offer (callee-side): set it, then create our answer and post it.
        if (!isCaller && value.offerSdp.isNotBlank()) {
            rtc.setRemoteOffer(value.offerSdp)
            // Answers only when no answer is stored yet, so later snapshots that carry the posted
            // answer don't create another one.
            if (value.answerSdp.isBlank()) {
                rtc.createAnswer { answerSdp ->
                    scope.launch {
                        repo.setAnswer(call.calleeId, call.callId, answerSdp)
                    }
                }
            }
        }
        // Add any new remote ICE candidates
        val remoteCands = if (isCaller) value.calleeCandidates else value.callerCandidates
        val seen = if (isCaller) addedCalleeCands else addedCallerCands
        // seen.add returns false for a key already handled, so repeated snapshots skip it.
        remoteCands.forEach { (key, payload) ->
            if (seen.add(key)) {
                // payload is "sdpMid|sdpMLineIndex|candidateSdp"
                val parts = payload.split("|", limit = 3)
                // A payload without two separators is skipped, but its key stays marked as seen; a
                // non-numeric line index falls back to 0, so "a|x|c" gives index 0.
                if (parts.size == 3) {
                    rtc.addRemoteCandidate(
                        sdpMid = parts[0],
                        sdpMLineIndex = parts[1].toIntOrNull() ?: 0,
                        candidateSdp = parts[2]
                    )
                }
            }
        }
    }
}
