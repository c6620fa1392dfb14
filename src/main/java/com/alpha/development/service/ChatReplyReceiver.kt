package com.alpha.development.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.alpha.development.data.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles inline-reply from chat notifications without opening the app.
 *
 * Extras expected in the broadcast Intent:
 *   - "groupId"    → Chat group ID
 *   - "userId"     → Current user's UID
 *   - "userName"   → Current user's display name
 *   - "notificationId" → The notification ID to dismiss after sending
 */
class ChatReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val results = RemoteInput.getResultsFromIntent(intent)
        // This key must match the result key of the RemoteInput attached to the reply action.
        val replyText = results?.getCharSequence("key_text_reply")?.toString()

        if (replyText.isNullOrBlank()) return

        // A missing group or user ID drops the reply without sending.
        val groupId = intent.getStringExtra("groupId") ?: return
        val userId  = intent.getStringExtra("userId")  ?: return
        val userName = intent.getStringExtra("userName") ?: "You"
        val notifId  = intent.getIntExtra("notificationId", 0)

        // Send reply off the main thread; goAsync keeps the broadcast, and so the process, alive
        // until the send and its confirmation are done.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            val result = ChatRepository.getInstance().sendMessage(
                groupId    = groupId,
                senderId   = userId,
                senderName = userName,
                text       = replyText
            )

            // On failure nothing is posted, so the original notification stays as it was.
            if (result.isSuccess) {
                // Replace the notification with a brief confirmation
                val update = NotificationCompat.Builder(context, "attendx_chat")
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle("Reply Sent")
                    .setContentText("You: $replyText")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .build()

                // Reusing the incoming notification ID replaces the original chat notification in
                // place; a missing "notificationId" extra falls back to 0.
                NotificationManagerCompat.from(context).notify(notifId, update)

                // Auto-dismiss after 2 seconds
                delay(2000)
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                // Explicit cancel is needed because setAutoCancel only dismisses the notification
                // when it is tapped.
                manager.cancel(notifId)
            }
        }.invokeOnCompletion { pendingResult.finish() }
    }
}
