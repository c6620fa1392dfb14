package com.alpha.development.ui.screens

import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult
import com.alpha.development.util.WebRtcManager

/** Cleans up WebRTC peer connection + audio manager on screen exit. */
class CallScreenDisposable(
    private val rtc: WebRtcManager,
    private val audioManager: AudioManager
) : DisposableEffectResult {
    override fun dispose() {
        // Close the peer connection, then reset audio routing to normal mode with the speakerphone
        // off.
        rtc.close()
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
    }
}
