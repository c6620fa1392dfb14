/*
 * Exercises the chat list and chat room screens under Robolectric against the Firebase database
 * state that exists after TestEnv.reset. The tests expect a group grp1 named General with two
 * members. Each test seeds or reads nodes under groups/ and messages/ directly, drives the Compose
 * UI through the rule, and then checks both what is shown and what was stored. The helpers group()
 * and messages() read the database each time they are called, so assertions check stored state
 * rather than the screen's own copy.
 */
package com.alpha.development.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.alpha.development.TestEnv
import com.alpha.development.data.model.ChatGroup
import com.alpha.development.data.model.ChatMember
import com.alpha.development.data.model.ChatMessage
import com.alpha.development.data.repository.ChatRepository
import com.alpha.development.ui.screens.ChatListScreen
import com.alpha.development.ui.screens.ChatRoomScreen
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * The activity-backed rule exposes compose.activity, which the image test needs for its cache
     * directory and for the shadow that answers the picker.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The shared repository instance is used to seed messages and to read a group without going
     * through the UI.
     */
    private val repo = ChatRepository.getInstance()
    private fun ref(path: String) = FirebaseDatabase.getInstance().getReference(path)
    /**
     * This blocks until fetchGroup returns, and the !! makes a missing grp1 fail the test at once.
     */
    private fun group() = runBlocking { repo.fetchGroup("grp1")!! }
    /**
     * Every child of messages/grp1 is mapped to a ChatMessage in the order the snapshot lists
     * them. The read-receipt test's first() and last() rely on that order matching the order the
     * messages were sent.
     */
    private fun messages() = ref("messages/grp1").get().result.children.map { it.getValue(ChatMessage::class.java)!! }
    /**
     * This polls for up to 5 seconds until any node carries the text. With substring set, a status
     * such as "· Sent" can match inside a longer line.
     */
    private fun waitFor(what: String, substring: Boolean = false) =
        compose.waitUntil(5000) { compose.onAllNodes(hasText(what, substring)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The group is fetched before composing, so the room opens on the stored group rather than on
     * a built copy.
     */
    private fun room(userId: String, name: String, admin: Boolean) =
        compose.setContent { ChatRoomScreen(group(), userId, name, admin, "", {}) }

    /**
     * Resetting before every test means each test starts from the same seeded data, whatever
     * earlier tests wrote.
     */
    @Before fun setUp() = TestEnv.reset()

    /**
     * grp2 is created 5 seconds before now, but its lastMessage is stamped now. The test expects
     * it to sort above General even though grp3 has the newest createdAt.
     */
    @Test fun listShowsOnlyOwnGroupsNewestFirstAndSearchFilters() {
        val now = System.currentTimeMillis()
        ref("groups/grp2").setValue(ChatGroup("grp2", "Design", createdAt = now - 5000,
            members = mapOf("emp1" to ChatMember("emp1", "John Doe")),
            lastMessage = ChatMessage(senderName = "Mary Major", text = "Mockups ready", timestamp = now)))
        // grp3 lists only admin1 as a member, so it must be absent from emp1's list.
        ref("groups/grp3").setValue(ChatGroup("grp3", "Managers", createdAt = now, members = mapOf("admin1" to ChatMember("admin1"))))
        var opened: ChatGroup? = null
        // The click callback stores the tapped group, and the last assertion reads it back.
        compose.setContent { ChatListScreen("emp1", "John Doe", false, false, {}, { opened = it }, {}) }
        waitFor("Design")
        // positionInRoot.y grows downward, so a smaller y means the row is drawn higher in the
        // list.
        fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
        assertTrue(y("Design") < y("General"))
        compose.onNodeWithText("Managers").assertDoesNotExist()

        // The query "gen" keeps General and hides Design. Clearing the search must then bring
        // Design back.
        compose.onNode(hasSetTextAction()).performTextInput("gen")
        compose.onNodeWithText("Design").assertDoesNotExist()
        compose.onNodeWithContentDescription("Clear search").performClick()
        compose.onNodeWithText("Design").assertExists()
        compose.onNodeWithText("General").performClick()
        assertEquals("grp1", opened?.groupId)
    }

    @Test fun sentTextAppearsInRoomAndDatabase() {
        room("emp1", "John Doe", false)
        compose.onNode(hasSetTextAction()).performTextInput("Hello team")
        compose.onNodeWithContentDescription("Send").performClick()
        // The test waits for the sent status first, then requires the transient "Sending" marker
        // to be gone, so a message stuck in the pending state fails.
        waitFor("· Sent", substring = true)
        compose.onNodeWithText("Hello team").assertExists()
        compose.onNodeWithText("Sending", substring = true).assertDoesNotExist()
        // single() also fails if the send wrote the message twice.
        val stored = messages().single()
        assertEquals(listOf("Hello team", "emp1"), listOf(stored.text, stored.senderId))
        // The stored message must equal the group's lastMessage, which checks that a send updates
        // both the messages node and the group node.
        assertEquals(stored, group().lastMessage)
    }

    /**
     * A real 40x30 PNG is written into the cache so the upload path has decodable image bytes.
     */
    @Test fun pickedImageIsUploadedAndSentAsServedUrl() {
        val file = File(compose.activity.cacheDir, "pick.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        room("emp1", "John Doe", false)
        compose.onNodeWithContentDescription("Send image").performClick()
        // runOnIdle lets the click's startActivityForResult be recorded before the shadow reads
        // it. The result then carries the file URI back to the screen as the chosen image.
        compose.runOnIdle {
            val shadow = shadowOf(compose.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The upload gets 10 seconds, twice the text tests' wait, because the message is only
        // written after the upload returns its URL.
        compose.waitUntil(10000) { messages().isNotEmpty() }
        val message = messages().single()
        assertEquals("image", message.type)
        // Fetching mediaUrl over HTTP checks that the stored URL is actually served with a 200 and
        // a non-empty body.
        OkHttpClient().newCall(Request.Builder().url(message.mediaUrl).build()).execute().use {
            assertEquals(200, it.code)
            assertTrue(it.body!!.bytes().isNotEmpty())
        }
    }

    @Test fun othersMessagesGetReadByTheReaderOwnDoNot() {
        runBlocking {
            repo.sendMessage("grp1", "admin1", "admin", "Welcome John")
            repo.sendMessage("grp1", "emp1", "John Doe", "Thanks")
        }
        room("emp1", "John Doe", false)
        // Opening the room as emp1 must add emp1 to readBy on admin1's message, which is the first
        // one sent.
        compose.waitUntil(5000) { messages().first().readBy.containsKey("emp1") }
        waitFor("Welcome John")
        // emp1's own message, sent last, must keep an empty readBy map.
        assertEquals(emptyMap<String, Long>(), messages().last().readBy)
    }

    @Test fun adminAddsRemovesMemberAndRenamesGroup() {
        room("admin1", "admin", true)
        // Tapping the member count opens the member panel, where the add and remove controls live.
        compose.onNodeWithText("2 members").performClick()
        compose.onNodeWithText("Add member", substring = true).performClick()
        waitFor("Mary Major")
        compose.onNodeWithText("Mary Major").performClick()
        // The test waits on the stored members map rather than the UI, then checks the display
        // name, that the count went from 2 to 3, and the toast text.
        compose.waitUntil(5000) { group().members.containsKey("emp2") }
        assertEquals("Mary Major", group().members["emp2"]!!.displayName)
        assertEquals(3, group().memberCount)
        assertEquals("Mary Major added", ShadowToast.getTextOfLatestToast())

        // The test waits for the header to show 3 before removing, so the remove control belongs
        // to the updated list.
        waitFor("3 members")
        compose.onNodeWithContentDescription("Remove Mary Major").performClick()
        compose.waitUntil(5000) { !group().members.containsKey("emp2") }
        assertEquals(2, group().memberCount)
        compose.onNodeWithText("Close").performClick()

        compose.onNodeWithContentDescription("Rename group").performClick()
        // The rename field is picked as the editable node whose current text is General, which
        // keeps the message input from matching.
        compose.onNode(hasSetTextAction() and hasText("General")).performTextReplacement("Team")
        compose.onNodeWithText("Save").performClick()
        waitFor("Team")
        assertEquals("Team", group().name)
    }
}
