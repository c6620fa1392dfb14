/*
 * Plays notification sounds on one shared MediaPlayer or alarm Ringtone, from a URL, a local file
 * or a raw resource, and manages tones downloaded into app storage. Each play method first calls
 * stopCurrentSound, so at most one tracked sound runs at a time. Failures fall back to the system
 * default notification sound. Completion and error listeners release the player and clear the
 * shared field themselves. Downloads run on the IO dispatcher and are saved into a custom_tones
 * folder, which getDownloadedTones lists.
 */
package com.alpha.development.util

import android.content.Context
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NotificationSoundPlayer {

    /**
     * Tracked player for URL, file and raw tones; it is null when idle and after completion, an
     * error or stopCurrentSound.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Alarm ringtone from playAlertSound, kept so that stopCurrentSound can stop it early.
     */
    private var alertRingtone: android.media.Ringtone? = null
    /**
     * Posts on the main looper; it is used only for the delayed stop of the alert sound.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun playCustomTone(
        context: Context,
        toneUrl: String,
        onComplete: (() -> Unit)? = null
    ) {
        stopCurrentSound()

        try {
            val player = MediaPlayer()
            player.setDataSource(toneUrl)
            // prepareAsync returns at once, and playback starts here when the stream is ready.
            player.setOnPreparedListener {
                player.start()
            }
            player.setOnCompletionListener {
                player.release()
                mediaPlayer = null
                onComplete?.invoke()
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener; onComplete is skipped and the default sound plays instead.
            player.setOnErrorListener { _, _, _ ->
                player.release()
                mediaPlayer = null
                playDefaultNotification(context)
                true
            }
            player.prepareAsync()
            // Assigned after prepareAsync; if setDataSource or prepareAsync throws, the field
            // stays null from stopCurrentSound and the fallback sound plays.
            mediaPlayer = player
        } catch (e: Exception) {
            e.printStackTrace()
            playDefaultNotification(context)
        }
    }

    fun playLocalTone(
        context: Context,
        filePath: String,
        onComplete: (() -> Unit)? = null
    ) {
        stopCurrentSound()

        try {
            val file = File(filePath)
            // A missing file skips MediaPlayer entirely and plays the default sound without
            // calling onComplete.
            if (!file.exists()) {
                playDefaultNotification(context)
                return
            }

            val player = MediaPlayer()
            player.setDataSource(filePath)
            player.setOnPreparedListener {
                player.start()
            }
            player.setOnCompletionListener {
                player.release()
                mediaPlayer = null
                onComplete?.invoke()
            }
            player.setOnErrorListener { _, _, _ ->
                player.release()
                mediaPlayer = null
                playDefaultNotification(context)
                true
            }
            // Unlike in playCustomTone, prepare here blocks the calling thread until the file is
            // ready.
            player.prepare()
            mediaPlayer = player
        } catch (e: Exception) {
            e.printStackTrace()
            playDefaultNotification(context)
        }
    }

    /**
     * The ringtone is not stored, so stopCurrentSound cannot stop this sound and it may overlap a
     * later tone.
     */
    fun playDefaultNotification(context: Context) {
        try {
            val defaultSoundUri = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION
            )
            val ringtone = RingtoneManager.getRingtone(context, defaultSoundUri)
            ringtone?.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun playAlertSound(context: Context) {
        stopCurrentSound()

        try {
            val alertUri = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM
            )
            val ringtone = RingtoneManager.getRingtone(context, alertUri)
            // Stopped after 3000 ms by a callback on the main-thread handler, or sooner by
            // stopCurrentSound.
            ringtone?.play()
            alertRingtone = ringtone

            // Stop after 3 seconds
            handler.postDelayed({ ringtone?.stop() }, 3000)
        } catch (e: Exception) {
            e.printStackTrace()
            playDefaultNotification(context)
        }
    }

    fun stopCurrentSound() {
        // Stops the player only if it is playing, then releases it in every case, so a prepared
        // but idle player is also freed.
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        mediaPlayer = null
        alertRingtone?.stop()
        alertRingtone = null
        // Clears every pending handler callback, including the delayed stop queued by
        // playAlertSound, whose ringtone was stopped above.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns the saved file's absolute path, or null if any step throws, including a malformed
     * URL or a network failure.
     */
    suspend fun downloadTone(context: Context, toneUrl: String, toneName: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val tonesDir = File(context.filesDir, "custom_tones")
                if (!tonesDir.exists()) {
                    tonesDir.mkdirs()
                }

                // The millisecond suffix keeps repeated downloads of one name apart; for example,
                // toneName "bell" gives bell_<millis>.mp3.
                val fileName = "${toneName}_${System.currentTimeMillis()}.mp3"
                val localFile = File(tonesDir, fileName)

                URL(toneUrl).openStream().use { input ->
                    FileOutputStream(localFile).use { output ->
                        input.copyTo(output)
                    }
                }

                localFile.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

    fun getDownloadedTones(context: Context): List<File> {
        val tonesDir = File(context.filesDir, "custom_tones")
        return if (tonesDir.exists()) {
            // listFiles returns null on an I/O error or when the path is not a directory, and that
            // case is handled here as an empty list.
            tonesDir.listFiles()?.toList() ?: emptyList()
        } else {
            emptyList()
        }
    }

    fun deleteTone(filePath: String): Boolean {
        return try {
            // Returns false when the file is missing or deletion fails; a thrown exception is also
            // reported as false.
            File(filePath).delete()
        } catch (e: Exception) {
            false
        }
    }

    // Play raw notification sound
    fun playRawTone(context: Context, rawResId: Int, onComplete: (() -> Unit)? = null) {
        stopCurrentSound()

        try {
            // MediaPlayer.create returns an already prepared player or null, so start is called
            // directly, and a null result plays nothing and skips onComplete.
            mediaPlayer = MediaPlayer.create(context, rawResId)
            mediaPlayer?.apply {
                setOnCompletionListener {
                    release()
                    mediaPlayer = null
                    onComplete?.invoke()
                }
                setOnErrorListener { _, _, _ ->
                    release()
                    mediaPlayer = null
                    playDefaultNotification(context)
                    true
                }
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            playDefaultNotification(context)
        }
    }

    // Get raw sound URI
    fun getRawToneUri(context: Context, rawResId: Int): String {
        return "android.resource://${context.packageName}/$rawResId"
    }

    // Play ghost admin tone - searches raw folder for matching file
    fun playGhostAdminTone(context: Context, toneName: String) {
        val resId = context.resources.getIdentifier(toneName, "raw", context.packageName)
        
        Log.d("NotificationSoundPlayer", "Looking for tone: $toneName, resId: $resId, packageName: ${context.packageName}")
        
        // getIdentifier returns 0 when no raw resource has that name, and the alarm sound then
        // plays instead.
        if (resId != 0) {
            playRawTone(context, resId)
        } else {
            Log.e("NotificationSoundPlayer", "Tone not found: $toneName")
            // Fallback to alert sound
            playAlertSound(context)
        }
    }
}
