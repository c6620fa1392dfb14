/*
 * Robolectric tests for voice calls, run through the full AttendXApp under a session written into
 * user_prefs. John's calls are kept under calls/emp1 in the database. The other party is played by
 * CallRepository calls that write offers, answers, candidates and hang-ups directly. The app is
 * driven through text and content descriptions. Checks re-read calls/emp1 after idling the main
 * looper, and the caller-side tests also inspect what TestEnv.server recorded.
 */
package com.alpha.development.calls

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alpha.development.TestEnv
import com.alpha.development.data.model.Call
import com.alpha.development.data.repository.CallRepository
import com.alpha.development.ui.AttendXApp
import com.alpha.development.ui.theme.ScifyAttendXTheme
import com.alpha.development.util.NavigationEvents
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class CallsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val repo = CallRepository()
    /**
     * Collects every child under calls/emp1 that maps to Call. Children that do not map are
     * dropped by mapNotNull.
     */
    private fun calls() = FirebaseDatabase.getInstance().getReference("calls/emp1").get().result
        .children.mapNotNull { it.getValue(Call::class.java) }
    // Idles the main looper (where the database delivers changes) before each check.
    private fun until(condition: () -> Boolean) = compose.waitUntil(5000) { compose.waitForIdle(); condition() }
    /**
     * Both visible text and content descriptions count as shown, so icon-only controls can be
     * found by their description.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(5000) { shown(text) }
    /**
     * Polls for up to 5 s until no node shows the text or description.
     */
    private fun waitGone(text: String) = compose.waitUntil(5000) { !shown(text) }

    /** The app for a stored session of [uid]. */
    private fun appAs(uid: String, name: String, role: String) {
        TestEnv.reset()
        // The prefs are written after reset, which clears them, and before the app is composed.
        compose.activity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
            .putString("uid", uid).putString("name", name).putString("role", role).commit()
        compose.setContent { ScifyAttendXTheme { AttendXApp() } }
    }

    /** Mary calls John: the record her side writes, with her offer and one candidate. */
    private fun maryCalls(callId: String) = runBlocking {
        // Mary (emp2) calls John (emp1). The record starts with her offer and one caller
        // candidate, and has no answer or callee candidates yet.
        repo.createCall(Call(callId, "emp2", "Mary Major", "", "emp1", "John Doe", offerSdp = "v=0 offer",
            callerCandidates = mapOf("k1" to "0|0|candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host")))
    }

    @Test fun incomingCallRingsAndAnswerConnectsThenEndRemovesIt() {
        appAs("emp1", "John Doe", "employee")
        maryCalls("c1")
        waitFor("Incoming voice call…")
        compose.onNodeWithText("Mary Major").assertExists()
        compose.onNodeWithContentDescription("Answer").performClick()
        // Answering must store an answer SDP, set the status to answered, and add at least one
        // candidate from John's side.
        until { calls().single().answerSdp.isNotBlank() }
        assertEquals("answered", calls().single().status)
        assertTrue(calls().single().calleeCandidates.isNotEmpty())
        waitFor("0:00") // the connected screen counts the call's time
        compose.onNodeWithContentDescription("End").performClick()
        // Ending removes the record from calls/emp1 entirely, not just its status, and the
        // caller's name leaves the screen.
        until { calls().isEmpty() }
        waitGone("Mary Major")
    }

    @Test fun declineSetsDeclinedAndStopsRinging() {
        appAs("emp1", "John Doe", "employee")
        maryCalls("c2")
        waitFor("Incoming voice call…")
        compose.onNodeWithContentDescription("Decline").performClick()
        // Declining keeps the record with status "declined", and the ringing screen goes away.
        until { calls().single().status == "declined" }
        waitGone("Incoming voice call…")
    }

    @Test fun memberCalledFromRoomRingsAndScreenClosesWhenCalleeEnds() {
        appAs("admin1", "admin", "admin")
        // Opens chat room grp1 through NavigationEvents instead of tapping through the app.
        NavigationEvents.request("chat", "grp1")
        waitFor("Group call")
        // The last node reading "2 members" is clicked, after which the per-member "Call John Doe"
        // button can be pressed.
        compose.onAllNodesWithText("2 members").onLast().performClick()
        compose.onNodeWithContentDescription("Call John Doe").performClick()
        // The test waits until the placed call has both an offer and at least one caller
        // candidate.
        until { calls().singleOrNull()?.let { it.offerSdp.isNotBlank() && it.callerCandidates.isNotEmpty() } == true }
        val placed = calls().single()
        assertEquals(listOf("admin1", "John Doe", "ringing"), listOf(placed.callerId, placed.calleeName, placed.status))
        assertEquals(placed.callId, TestEnv.server.callNotifications.last()["callId"].asString)
        waitFor("Calling…")
        // John's side answers, then hangs up.
        runBlocking {
            // John's candidate is written before his answer, and the caller's screen then moves
            // from "Calling…" to the running timer.
            repo.addCalleeCandidate("emp1", placed.callId, "0|0|candidate:2 1 udp 2122260223 127.0.0.1 5001 typ host")
            repo.setAnswer("emp1", placed.callId, "v=0 answer")
        }
        waitFor("0:00")
        // When the callee ends the call, the call screen closes and the room's "Group call" button
        // is back.
        runBlocking { repo.endCall("emp1", placed.callId) }
        waitGone("0:00")
        compose.onNodeWithContentDescription("Group call").assertExists()
    }

    @Test fun groupCallFromRoomReachesBackendAndShowsParticipants() {
        appAs("emp1", "John Doe", "employee")
        NavigationEvents.request("chat", "grp1")
        waitFor("Group call")
        compose.onNodeWithContentDescription("Group call").performClick()
        until { shown("In call") && shown("1 in call") }
        assertEquals("emp1", TestEnv.server.rooms.getValue("grp1").callerId)
        compose.onNodeWithContentDescription("Leave").performClick()
        // Leaving removes the participant count and returns to the room.
        waitGone("1 in call")
        compose.onNodeWithContentDescription("Group call").assertExists()
    }
}
