/*
 * Carries pending navigation and call requests as Compose state, so anything reading these values
 * recomposes when a request is set. Each request stays set until its matching consume method
 * clears it. Call requests are packed into single pipe-separated strings.
 */
package com.alpha.development.util

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Global, Compose-observable navigation requests.
object NavigationEvents {

    val pendingDestination = mutableStateOf<String?>(null)
    val pendingId = mutableStateOf<String?>(null)

    val pendingIncomingCall = mutableStateOf<String?>(null)

    val pendingGroupCall = mutableStateOf<String?>(null)

    fun request(destination: String?, id: String?) {
        // Null or blank destinations are ignored, which leaves any earlier pending request
        // untouched.
        if (destination.isNullOrBlank()) return
        pendingDestination.value = destination
        pendingId.value = id
    }

    fun requestIncomingCall(callId: String, callerId: String, callerName: String, callerPhoto: String, calleeId: String) {
        // Fields are joined with '|' in the order callId, callerId, callerName, callerPhoto,
        // calleeId, and a reader must split them in that order.
        pendingIncomingCall.value = "$callId|$callerId|$callerName|$callerPhoto|$calleeId"
    }

    fun requestGroupCall(room: String, groupName: String) {
        pendingGroupCall.value = "$room|$groupName"
    }

    fun consume() {
        pendingDestination.value = null
        pendingId.value = null
    }

    fun consumeIncomingCall() {
        pendingIncomingCall.value = null
    }

    fun consumeGroupCall() {
        pendingGroupCall.value = null
    }
}
