/*
 * Posts bytes as one multipart form field to the upload-media endpoint and wraps the URL from the
 * JSON reply in a Result.
 */
package com.alpha.development.data.repository

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ChatRepository.uploadMediaRequest(fileName: String, bytes: ByteArray, mimeType: String): Result<String> {
    return try {
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mimeType.toMediaType()))
            .build()
        
        val request = Request.Builder()
            .url("$BASE_URL/upload-media")
            .post(requestBody)
            .build()
        
        // execute() runs the call synchronously on the calling thread, and use closes the response
        // on every exit, including the early returns.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) return Result.failure(Exception("Upload failed: ${response.code}"))
            // A non-JSON body or a missing url key throws here, and the outer catch turns that
            // into a failure Result.
            val json = JSONObject(body)
            if (!json.optBoolean("success", false)) return Result.failure(Exception(json.optString("error", "Upload failed")))
            Result.success(json.getString("url"))
        }
    } catch (e: Exception) { Result.failure(e) }
}
