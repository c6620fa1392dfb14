package com.alpha.development.util

import android.media.MediaPlayer

object VoicePlayer {

    private var player: MediaPlayer? = null
    private var currentUrl: String? = null

    /**
     * Toggle play / stop for voice messages
     * @param url voice message URL
     * @param onComplete called when playback finishes
     * @return true = playing, false = stopped / error
     */
    fun toggle(url: String, onComplete: () -> Unit): Boolean {

        // Same voice clicked → stop
        if (currentUrl == url && player?.isPlaying == true) {
            // A second tap on the playing URL stops it; while still preparing, isPlaying is false,
            // so playback restarts.
            stop()
            return false
        }

        // Stop any existing playback
        stop()

        return try {
            val mp = MediaPlayer().apply {
                setDataSource(url)
                setOnPreparedListener { start() }
                setOnCompletionListener {
                    // Releases the player and clears currentUrl before onComplete runs.
                    stop()
                    onComplete()
                }
                prepareAsync()
            }

            player = mp
            currentUrl = url
            true
        } catch (e: Exception) {
            stop()
            false
        }
    }

    fun stop() {
        try {
            // Release errors are ignored so the fields are always reset.
            player?.release()
        } catch (_: Exception) {}

        player = null
        currentUrl = null
    }
}
