/*
 * Sends blocking HTTP requests to a backend's LiveKit endpoints on the IO dispatcher and turns any
 * exception into a fallback value instead of letting it propagate. One OkHttp client with
 * 15-second connect and read timeouts serves all three requests. A token request posts room,
 * identity and name and yields a parsed TokenInfo or null. The participant query yields a count or
 * 0, and starting a call reports only whether the server answered with a success status.
 */
package com.alpha.development.data.repository

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class GroupCallRepository {

    data class TokenInfo(val token: String, val url: String, val room: String)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun getToken(room: String, identity: String, name: String): TokenInfo? =
        withContext(Dispatchers.IO) {
            try {
                val json = JSONObject().apply {
                    put("room", room); put("identity", identity); put("name", name)
                }
                val req = Request.Builder().url("$BASE_URL/livekit/token")
                    .post(json.toString().toRequestBody("application/json".toMediaType())).build()
                client.newCall(req).execute().use { response ->
                    val body = response.body?.string() ?: return@withContext null
                    if (!response.isSuccessful) return@withContext null
                    val data = JSONObject(body)
                    // getString throws JSONException if any of the three keys is absent, and the
                    // outer catch then returns null.
                    TokenInfo(
                        token = data.getString("token"),
                        url   = data.getString("url"),
                        room  = data.getString("room")
                    )
                }
            } catch (e: Exception) { null }
        }

    suspend fun activeParticipants(room: String): Int =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder().url("$BASE_URL/livekit/active/$room").get().build()
                client.newCall(req).execute().use { response ->
                    val body = response.body?.string() ?: return@withContext 0
                    val data = JSONObject(body)
                    // A count is reported only while "active" is true, so
                    // {"active":false,"participants":3} gives 0, and a missing "participants" key
                    // also gives 0.
                    if (data.optBoolean("active")) data.optInt("participants", 0) else 0
                }
            } catch (e: Exception) { 0 }
        }

    suspend fun startCall(groupId: String, groupName: String, callerId: String, callerName: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val json = JSONObject().apply {
                    put("groupId", groupId); put("groupName", groupName)
                    put("callerId", callerId); put("callerName", callerName)
                }
                val req = Request.Builder().url("$BASE_URL/livekit/start-call")
                    .post(json.toString().toRequestBody("application/json".toMediaType())).build()
                // The body is never read; use closes the response once the status has been
                // checked.
                client.newCall(req).execute().use { response -> response.isSuccessful }
            } catch (e: Exception) { false }
        }
}
