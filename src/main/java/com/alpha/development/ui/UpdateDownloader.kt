/*
 * Downloads an update APK while reporting its progress into Compose state, then either closes the
 * update dialog and starts the install, or shows a failure toast.
 */
package com.alpha.development.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.alpha.development.util.AppUpdateManager

private suspend fun downloadUpdate(
    context: Context,
    downloadInfo: AppUpdateManager.VersionInfo,
    downloadProgress: MutableState<Float>,
    isDownloading: MutableState<Boolean>,
    showUpdateDialog: MutableState<Boolean>
) {
    val apkFile =
        AppUpdateManager.downloadApk(context, downloadInfo) { progress -> downloadProgress.value = progress }
    // Cleared before branching, so the downloading state ends on both success and failure.
    isDownloading.value = false
    if (apkFile != null) {
        showUpdateDialog.value = false
        AppUpdateManager.installApk(context, apkFile)
    } else {
        Toast.makeText(context, "Update download failed. Please try again.", Toast.LENGTH_LONG)
            .show()
    }
}
