package com.alpha.development.data.repository

import com.alpha.development.data.model.Call
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Call signaling goes through Firebase Realtime Database: each call lives
 * at /calls/{calleeId}/{callId} and carries the SDP offer/answer, the ICE
 * candidates of both sides and the call status.
 *
 * When a call is created, a notification request is also posted to the
 * backend so the callee can be notified.
 */
class CallRepository {

    private val db = FirebaseDatabase.getInstance()
    private val callsRef = db.getReference("calls")
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    private fun callRef(calleeId: String, callId: String): DatabaseReference =
        callsRef.child(calleeId).child(callId)

    suspend fun createCall(call: Call): Result<Unit> = try {
        // 1. Write the call node so the callee's Firebase listener
        //    fires and shows the ringing screen.
        callRef(call.calleeId, call.callId).setValue(call).await()
        // 2. Ask the backend to notify the callee.
        sendCallPush(call)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    private suspend fun sendCallPush(call: Call) {
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().apply {
                    put("calleeId", call.calleeId)
                    put("callId", call.callId)
                    put("callerId", call.callerId)
                    put("callerName", call.callerName)
                    put("callerPhoto", call.callerPhoto)
                }.toString().toRequestBody("application/json".toMediaType())
                val req = Request.Builder()
                    .url("$BASE_URL/call-notification")
                    .post(body)
                    .build()
                http.newCall(req).execute().use { /* ignore */ }
            } catch (e: Exception) {
                // The notification is best effort; failures are ignored.
            }
        }
    }

    suspend fun setOffer(calleeId: String, callId: String, sdp: String) =
        callRef(calleeId, callId).child("offerSdp").setValue(sdp).await().let {}

    suspend fun setAnswer(calleeId: String, callId: String, sdp: String) {
        callRef(calleeId, callId).child("answerSdp").setValue(sdp).await()
        callRef(calleeId, callId).child("status").setValue("answered").await()
    }

    suspend fun addCallerCandidate(calleeId: String, callId: String, candidate: String) =
        callRef(calleeId, callId).child("callerCandidates").push().setValue(candidate).await().let {}

    suspend fun addCalleeCandidate(calleeId: String, callId: String, candidate: String) =
        callRef(calleeId, callId).child("calleeCandidates").push().setValue(candidate).await().let {}

    suspend fun setStatus(calleeId: String, callId: String, status: String) {
        try {
            callRef(calleeId, callId).child("status").setValue(status).await()
        } catch (e: Exception) {
            // Status updates are best effort.
        }
    }

    suspend fun endCall(calleeId: String, callId: String) {
        try {
            callRef(calleeId, callId).child("status").setValue("ended").await()
            callRef(calleeId, callId).removeValue().await()
        } catch (e: Exception) {
            // Ending is best effort.
        }
    }

    fun observeCall(calleeId: String, callId: String): Flow<Call?> = callbackFlow {
        val ref = callRef(calleeId, callId)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                trySend(snapshot.getValue(Call::class.java))
            }
            override fun onCancelled(error: DatabaseError) { close(error.toException()) }
        }
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }

    /**
     * On every change under /calls/{myId}/, emits the first call whose
     * status is `ringing`, or null when there is none.
     */
    fun observeIncomingCalls(myId: String): Flow<Call?> = callbackFlow {
        val ref = callsRef.child(myId)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                snapshot.children
                    .mapNotNull { it.getValue(Call::class.java) }
                    .firstOrNull { it.status == "ringing" }
                    .let { trySend(it) }
            }
            override fun onCancelled(error: DatabaseError) { close(error.toException()) }
        }
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }
}
