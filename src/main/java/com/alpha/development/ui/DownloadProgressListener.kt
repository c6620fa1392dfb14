/*
 * Copies each reported progress value into shared state, overwriting the last value; this listener
 * never writes null.
 */
package com.alpha.development.ui

import androidx.compose.runtime.MutableState

private class DownloadProgressListener(private val downloadProgress: MutableState<Float?>) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        downloadProgress.value = progress
    }
}
