/*
 * Immutable record of one call between a caller and a callee, with offer, answer and per-side
 * candidates.
 */
package com.alpha.development.data.model

/**
 * All fields have defaults, so an instance built with no arguments has status ringing.
 */
data class Call(
    val callId: String = "",
    val callerId: String = "",
    val callerName: String = "",
    val callerPhoto: String = "",
    val calleeId: String = "",
    val calleeName: String = "",
    val status: String = "ringing",
    val createdAt: Long = 0L,
    val offerSdp: String = "",
    val answerSdp: String = "",
    val callerCandidates: Map<String, String> = emptyMap(),
    val calleeCandidates: Map<String, String> = emptyMap()
)
