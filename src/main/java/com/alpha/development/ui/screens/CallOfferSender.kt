/*
 * A function object that takes a local SDP offer and stores it through the repository for this
 * call.
 */
package com.alpha.development.ui.screens

import com.alpha.development.data.model.Call
import com.alpha.development.data.repository.CallRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends a locally created SDP offer through the repository. */
class CallOfferSender(
    private val scope: CoroutineScope,
    private val repo: CallRepository,
    private val call: Call
) : (String) -> Unit {
    override fun invoke(sdp: String) {
        // Launches a coroutine, so invoke returns at once and the write runs later on the scope.
        scope.launch { repo.setOffer(call.calleeId, call.callId, sdp) }
    }
}
