/*
 * Checks the home screen's stat cards and team panel. Each test seeds work assignments and
 * check-ins through FirebaseAuthRepository, composes HomeScreen for one user, and waits until the
 * cards show the expected numbers. The team panel appears for admin1 and for an Employee whose
 * designation is HR, and not for plain employee emp1. Check-ins are dated with today, so they fall
 * on the day the screen counts.
 */
package com.alpha.development.home

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.alpha.development.TestEnv
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import com.alpha.development.ui.screens.HomeScreen
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val repo = FirebaseAuthRepository()
    /**
     * The date is formatted as yyyy-MM-dd in the default locale, once per test instance, and
     * passed as the check-in date.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    @Before fun setUp() = TestEnv.reset()

    private fun waitFor(text: String) =
        compose.waitUntil(10000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    // A stat card reads as its number and its label.
    private fun waitStat(label: String, value: Int) = compose.waitUntil(10000) {
        // A card's number and label are merged into one node, so both texts must match on the same
        // node.
        compose.onAllNodes(hasText(label) and hasText(value.toString())).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun employeeSeesAnnouncementAndOwnWorkCounts() {
        runBlocking {
            repo.createWorkAssignment("Report", "", "emp1", "John Doe", "admin", "admin1")
            repo.createWorkAssignment("Deck", "", "emp1", "John Doe", "admin", "admin1")
            repo.createWorkAssignment("Other", "", "emp2", "Mary Major", "admin", "admin1")
            // Deck is found by title among emp1's assignments and completed, which leaves Report
            // pending. The result is Pending 1 and Completed 1, while emp2's Other must not be
            // counted.
            repo.completeWork(repo.fetchWorkAssignmentsForEmployee("emp1").first { it.title == "Deck" }.workId, "done")
            // One check-in for emp1 is expected to give Days Worked 1.
            repo.checkIn("emp1", "John Doe", today, "09:01", false, "office")
        }
        compose.setContent { HomeScreen(AppUser("emp1", "John Doe", "Employee"), isOffline = false) }
        waitFor("Welcome to AttendX")
        waitStat("Pending", 1)
        // assertTextEquals checks the card's full text list in order, number first and then label.
        compose.onNode(hasText("Completed")).assertTextEquals("1", "Completed")
        compose.onNode(hasText("Days Worked")).assertTextEquals("1", "Days Worked")
        // A plain employee gets no team panel.
        compose.onNodeWithText("TEAM TODAY").assertDoesNotExist()
    }

    @Test fun adminTeamPanelCountsCheckInAndMarkPresentMovesAbsent() {
        // This one check-in for emp1 is expected to count as both Present 1 and Late 1.
        runBlocking { repo.checkIn("emp1", "John Doe", today, "09:20", true, "office") }
        compose.setContent { HomeScreen(AppUser("admin1", "admin", "admin"), isOffline = false) }
        waitStat("Present", 1)
        // Total 2 with one check-in leaves one absent employee, which is why Mark Present has a
        // single target.
        compose.onNode(hasText("Total")).assertTextEquals("2", "Total")
        compose.onNode(hasText("Absent")).assertTextEquals("1", "Absent")
        compose.onNode(hasText("Late")).assertTextEquals("1", "Late")
        compose.onNodeWithText("Mark Present").performScrollTo().performClick()   // Mary, the only absent one
        // After marking, Present rises to 2 and Absent falls to 0, and the present list heading
        // shows the new count.
        waitStat("Present", 2)
        compose.onNode(hasText("Absent")).assertTextEquals("0", "Absent")
        waitFor("Present (2)")
    }

    @Test fun hrEmployeeGetsTeamPanel() {
        // The role stays Employee; only the HR designation is expected to unlock the panel and its
        // Total of 2.
        compose.setContent { HomeScreen(AppUser("emp2", "Mary Major", "Employee", designation = "HR"), isOffline = false) }
        waitFor("TEAM TODAY")
        waitStat("Total", 2)
    }
}
