/*
 * Tests WorkScreen in a bare ComponentActivity as two roles in turn. First an admin assigns work
 * to John Doe, John sees it and Mary does not. Then John starts and completes a task and the admin
 * acknowledges it. The current user is Compose state, so assigning who re-renders the screen as
 * someone else. Each status change is checked in the database through FirebaseAuthRepository.
 */
package com.alpha.development.work

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.alpha.development.TestEnv
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import com.alpha.development.ui.screens.WorkScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val repo = FirebaseAuthRepository()
    /**
     * AppUser takes an ID, a display name and a role; the ID and name show up as assignedById and
     * assignedBy in the assertions below.
     */
    private val admin = AppUser("admin1", "admin", "admin")
    private val john = AppUser("emp1", "John Doe", "Employee")
    /**
     * Backed by mutableStateOf, so setting it from the test recomposes the content.
     */
    private var who by mutableStateOf(admin)

    @Before fun setUp() {
        TestEnv.reset()
        // key(who) discards the previous user's screen state, so each switch starts WorkScreen
        // afresh; the offline flag is fixed to false.
        compose.setContent { key(who) { WorkScreen(who, isOffline = false) } }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    // Opens a work item once its details dialog (which repeats the title) has closed.
    private fun open(title: String) {
        compose.waitUntil(10000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(title).performClick()
    }
    /**
     * single fails unless the database holds exactly one assignment, which each test creates
     * itself.
     */
    private fun work() = runBlocking { repo.fetchAllWorkAssignments() }.single()
    /**
     * Waits up to 10 seconds for the stored status to reach the given value.
     */
    private fun waitStatus(status: String) = compose.waitUntil(10000) { work().status == status }

    @Test fun adminAssignsWorkAndEmployeeSeesIt() {
        compose.onNodeWithText("Assign Work").performClick()
        type("Title", "Quarterly report")
        type("Description", "Numbers for Q3")
        waitFor("John Doe")
        compose.onNodeWithText("John Doe").performClick()
        compose.onNodeWithText("Assign").performClick()
        waitFor("Quarterly report")
        val w = work()
        // A new assignment records John as assignee and the admin as assigner, and it starts as
        // pending.
        assertEquals(listOf("emp1", "John Doe", "admin", "admin1", "pending"),
            listOf(w.employeeId, w.assignedToName, w.assignedBy, w.assignedById, w.status))
        who = john
        waitFor("Quarterly report")
        compose.onNodeWithText("From admin").assertExists()
        // Mary does not see John's work.
        who = AppUser("emp2", "Mary Major", "Employee")
        // Mary has no assignments, so she gets the empty-list message.
        waitFor("No work assigned")
        compose.onNodeWithText("Quarterly report").assertDoesNotExist()
    }

    @Test fun employeeCompletesAndAdminAcknowledges() {
        // The assignment is written directly, skipping the admin dialog tested above.
        runBlocking { repo.createWorkAssignment("Fix printer", "Floor 2", "emp1", "John Doe", "admin", "admin1") }
        who = john
        open("Fix printer")
        // Start Work moves pending to in_progress. The dialog then closes, so open waits for that
        // before reopening.
        compose.onNodeWithText("Start Work").performClick()
        waitStatus("in_progress")
        open("Fix printer")
        type("Message", "Replaced the toner")
        // The message typed before Mark Complete is saved as completionMessage.
        compose.onNodeWithText("Mark Complete").performClick()
        waitStatus("completed")
        assertEquals("Replaced the toner", work().completionMessage)

        who = admin
        open("Fix printer")
        // The admin sees the employee's note in the details before acknowledging.
        waitFor("Completion note: Replaced the toner")
        type("Message", "Thanks")
        compose.onNodeWithText("Acknowledge").performClick()
        waitStatus("acknowledged")
        // Acknowledging sets acknowledged to true and stores the admin's message.
        assertEquals(listOf(true, "Thanks"), listOf(work().acknowledged, work().acknowledgeMessage))
    }
}
