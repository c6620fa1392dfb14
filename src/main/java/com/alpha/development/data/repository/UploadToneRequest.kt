/*
 * Uploads recorded audio as a Base64 JSON payload to the upload-tone endpoint and returns the URL
 * from the response, turning failures into Result.failure instead of throwing.
 */
package com.alpha.development.data.repository

import android.util.Base64

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun GhostAdminRepository.uploadToneRequest(
    audioBytes: ByteArray,
    adminId: String,
    toneName: String,
    duration: Int
): Result<String> = try {
    val base64Audio = Base64.encodeToString(audioBytes, Base64.DEFAULT)
    val json = JSONObject().apply {
        put("adminId", adminId)
        put("toneName", toneName)
        put("base64Audio", base64Audio)
        put("duration", duration)
    }

    val request = Request.Builder()
        .url("$BASE_URL/upload-tone")
        .post(json.toString().toRequestBody("application/json".toMediaType()))
        .build()

    // execute blocks the calling thread until the server responds.
    val response = client.newCall(request).execute()
    if (response.isSuccessful) {
        // A missing body becomes an empty object, so a success without a url field yields
        // Result.success with an empty string.
        val body = response.body?.string() ?: "{}"
        Result.success(JSONObject(body).optString("url", ""))
    } else {
        Result.failure(Exception(response.body?.string() ?: "Failed to upload tone"))
    }
} catch (e: Exception) {
    Result.failure(e)
}
