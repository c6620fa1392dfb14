/*
 * Covers push handling and notification deep links. The first test feeds a chat RemoteMessage
 * straight into the messaging service and inspects the posted notification through the shadow
 * NotificationManager. It then builds the Reply action's broadcast with RemoteInput results and
 * follows it to the database write and the "Reply Sent" notification. The second test builds
 * MainActivity with notification extras and checks which screen each intent opens, including after
 * the activity is recreated. setUp stores a signed-in user in user_prefs, and the reply is
 * expected to be sent as that user.
 */
package com.alpha.development.notifications

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import com.alpha.development.MainActivity
import com.alpha.development.TestEnv
import com.alpha.development.data.model.ChatMessage
import com.alpha.development.service.AttendXMessagingService
import com.alpha.development.service.ChatReplyReceiver
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * The empty rule owns no activity, so the Robolectric controller can build MainActivity while
     * compose still finds its content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        TestEnv.reset()
        // commit() writes synchronously, so the user is stored before the service or receiver
        // runs. The expected sender id and name of the reply come from these values.
        app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
            .putString("uid", "emp1").putString("name", "John Doe").putString("role", "employee").commit()
    }

    @Test fun chatMessageNotificationRepliesInlineToTheGroup() {
        // The service is created by Robolectric and onMessageReceived is called directly, without
        // any delivery from the messaging backend.
        Robolectric.setupService(AttendXMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf(
            "notifType" to "chat", "groupId" to "grp1", "groupName" to "General",
            "senderId" to "admin1", "sender" to "admin", "text" to "Standup at 10")))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() also fails if the message posts more than one notification.
        val posted = manager.allNotifications.single()
        assertEquals("attendx_chat", posted.channelId)
        // The content intent must carry groupId so that tapping the notification can open that
        // room.
        assertEquals("grp1", shadowOf(posted.contentIntent).savedIntent.getStringExtra("groupId"))
        val reply = posted.actions.single { it.title == "Reply" }

        // The user types a reply: the action's broadcast reaches ChatReplyReceiver with the text.
        val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
        // The bundle key must equal the action's result key, because addResultsToIntent copies
        // only the value stored under each RemoteInput's key.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(reply.remoteInputs.single().resultKey).build()),
            intent, Bundle().apply { putCharSequence("key_text_reply", "On my way") })
        // Delivered as a broadcast, which stays open (goAsync) until the send is done, so the process is kept alive.
        val receiver = ChatReplyReceiver()
        // The receiver is registered for the "reply" action, and the component is cleared before
        // sending. This lets this exact instance receive the broadcast, so its shadow can report
        // goAsync.
        app.registerReceiver(receiver, IntentFilter("reply"), Context.RECEIVER_NOT_EXPORTED)
        app.sendBroadcast(intent.setComponent(null).setAction("reply"))
        // Idling the main looper dispatches the broadcast to onReceive.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(receiver).wentAsync())
        val messages = FirebaseDatabase.getInstance().getReference("messages/grp1")
        val deadline = System.currentTimeMillis() + 5000
        // Both polling loops share one 5 second deadline, measured from the first read.
        while (!messages.get().result.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val sent = messages.get().result.children.single().getValue(ChatMessage::class.java)!!
        assertEquals(listOf("On my way", "emp1", "John Doe"), listOf(sent.text, sent.senderId, sent.senderName))
        // The main looper is idled on each pass so that the notification update posted after the
        // send can run.
        while (manager.allNotifications.none { "${it.extras.getCharSequence("android.title")}" == "Reply Sent" } &&
            System.currentTimeMillis() < deadline) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        // single() shows the Reply Sent notification replaced the chat one instead of sitting
        // beside it.
        assertEquals("Reply Sent", "${manager.allNotifications.single().extras.getCharSequence("android.title")}")
        // The wait ends only when the async result is finished, which shows the receiver released
        // the broadcast after its send.
        Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(5, TimeUnit.SECONDS)
    }

    @Test fun workChatAndCallIntentsOpenWorkTabRoomAndRingingCall() {
        TestEnv.grantPermissionsAndGps()
        // setup() runs the create, start and resume steps with work_assigned extras. The test
        // expects the Work tab, which shows "No work assigned" for the unknown w1.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("notifType", "work_assigned").putExtra("workId", "w1")).setup()
        compose.waitUntil(10000) { compose.onAllNodesWithText("No work assigned").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("No work assigned").assertIsDisplayed()
        // Back to Home, then the activity is recreated (e.g. rotated): the old work intent is not acted on again.
        compose.onNodeWithText("Home").performClick()
        // recreate() keeps the same launch intent. Waiting for the Hello greeting and idling shows
        // the work extras did not switch tabs again.
        controller.recreate()
        compose.waitUntil(10000) { compose.onAllNodesWithText("Hello", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        compose.onNodeWithText("No work assigned").assertIsNotDisplayed()

        // newIntent delivers the chat extras to the running activity. "2 members" is taken as the
        // sign that the grp1 room header is shown.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("notifType", "chat").putExtra("groupId", "grp1"))
        compose.waitUntil(5000) { compose.onAllNodesWithText("2 members").fetchSemanticsNodes().isNotEmpty() }

        // An incoming_call intent must open the ringing screen, which names the caller from
        // callerName.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("notifType", "incoming_call")
            .putExtra("callId", "c9").putExtra("callerId", "emp2").putExtra("callerName", "Mary Major").putExtra("calleeId", "emp1"))
        compose.waitUntil(5000) { compose.onAllNodesWithText("Incoming voice call…").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Mary Major").assertExists()
    }
}
