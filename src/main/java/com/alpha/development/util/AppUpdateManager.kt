package com.alpha.development.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.alpha.development.data.repository.BASE_URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * In-app updates from the app's backend: GET BASE_URL/app-version names the latest release, and
 * its APK is downloaded into the cache and handed to the package installer.
 */
object AppUpdateManager {

    data class VersionInfo(
        val versionName: String,
        val versionCode: Long,
        val changelog: String,
        val forceUpdate: Boolean,
        val apkUrl: String,
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** The latest published version, or null when none is published (404) or the call fails. */
    suspend fun fetchLatestVersion(): VersionInfo? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url("$BASE_URL/app-version").build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val json = JSONObject(resp.body?.string() ?: return@use null)
                VersionInfo(
                    versionName = json.optString("versionName"),
                    versionCode = json.optLong("versionCode"),
                    changelog = json.optString("changelog"),
                    forceUpdate = json.optBoolean("forceUpdate"),
                    apkUrl = json.optString("apkUrl"),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /** True when [info] is newer than the installed version (compared by versionCode). */
    fun isUpdateAvailable(context: Context, info: VersionInfo): Boolean {
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        return info.versionCode > PackageInfoCompat.getLongVersionCode(installed)
    }

    /** Downloads the APK and, when that succeeds, starts the installer. */
    suspend fun downloadAndInstall(context: Context, info: VersionInfo, onProgress: (Float) -> Unit): Boolean {
        val apk = downloadApk(context, info, onProgress) ?: return false
        installApk(context, apk)
        return true
    }

    /** Streams the APK into the cache, reporting progress 0..1; null on any failure. */
    suspend fun downloadApk(context: Context, info: VersionInfo, onProgress: (Float) -> Unit): File? =
        withContext(Dispatchers.IO) {
            val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "attendx-${info.versionCode}.apk")
            try {
                client.newCall(Request.Builder().url(info.apkUrl).build()).execute().use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) return@use null
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(8192)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                if (total > 0) onProgress(done.toFloat() / total)
                            }
                        }
                    }
                    onProgress(1f)
                    file
                }
            } catch (e: Exception) {
                file.delete()
                null
            }
        }

    /** Opens the package installer on [apk], shared through the app's FileProvider. */
    fun installApk(context: Context, apk: File) {
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
