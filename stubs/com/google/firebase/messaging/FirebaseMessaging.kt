// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging: FirebaseMessaging,
// FirebaseMessagingService, RemoteMessage). The token is made once per install and kept in the app's
// SharedPreferences; a message is delivered by calling the app's service's onMessageReceived, as the
// host (a test) would.
package com.google.firebase.messaging

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var memoryToken: String? = null

    /** This install's registration token (already complete). */
    val token: Task<String>
        get() = Tasks.forResult(currentToken())

    @Synchronized
    private fun currentToken(): String {
        val prefs = application()?.getSharedPreferences("fcm_stand_in", android.content.Context.MODE_PRIVATE)
        val token = prefs?.getString("token", null) ?: memoryToken ?: newToken()
        memoryToken = token
        prefs?.edit()?.putString("token", token)?.apply()
        return token
    }

    private fun newToken(): String = "standin-" + UUID.randomUUID().toString().replace("-", "")

    private fun application(): Application? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    } catch (e: Exception) {
        null
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

/** Base of the app's messaging service: override onMessageReceived and onNewToken. */
abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}

/** A received message: its data payload. */
class RemoteMessage(val data: Map<String, String> = emptyMap())
