package com.alpha.development.ui.screens

import com.alpha.development.data.model.Call
import com.alpha.development.data.repository.CallRepository

/** Pushes an ICE candidate into the right side of the call doc. */
suspend fun sendCandidate(
    isCaller: Boolean,
    repo: CallRepository,
    call: Call,
    payload: String
) {
    // Both roles address the doc by calleeId and callId; only the candidate list differs.
    if (isCaller) {
        repo.addCallerCandidate(call.calleeId, call.callId, payload)
    } else {
        repo.addCalleeCandidate(call.calleeId, call.callId, payload)
    }
}
