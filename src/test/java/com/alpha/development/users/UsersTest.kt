/*
 * Tests UsersScreen on its own in a bare ComponentActivity: listing the seeded employees, looking
 * a user up by ID or link, and adding, editing and deleting users. Setup waits until the seeded
 * Mary Major row appears, so each test starts with the list loaded. Assertions check both the
 * screen and the database through FirebaseAuthRepository. They also confirm that passwords are not
 * stored as typed while the typed password still logs in.
 */
package com.alpha.development.users

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.alpha.development.TestEnv
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.screens.UsersScreen
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsersTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val repo = FirebaseAuthRepository()

    @Before fun setUp() {
        TestEnv.reset()
        TestEnv.grantPermissionsAndGps()
        compose.setContent { UsersScreen() }
        waitFor("Mary Major")
    }

    private fun value(path: String) = FirebaseDatabase.getInstance().getReference(path).get().result.value
    private fun waitFor(text: String) =
        compose.waitUntil(10000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Reads the employees straight from the repository, blocking the test thread until the fetch
     * returns.
     */
    private fun employees() = runBlocking { repo.fetchEmployees() }
    /**
     * Looks a user up by typing into the Scan QR dialog's ID field rather than by scanning.
     */
    private fun scan(code: String) { click("Scan QR"); type("User ID or link", code); click("Look up") }

    @Test fun listShowsSeededEmployees() {
        compose.onNodeWithText("John Doe").assertExists()
        compose.onNodeWithText("Employees: 2").assertExists()
    }

    @Test fun lookupByIdOrLinkOpensProfile() {
        // The link ends in EMP2 followed by a query, yet the profile shows emp2. The lookup
        // therefore has to take the last path segment, drop the query and match regardless of
        // case.
        scan("https://attendx.example/users/EMP2?src=badge")
        waitFor("ID: emp2")
        click("Close")
        // Not in the loaded list: found through the repository.
        runBlocking { repo.createEmployee("zed", "z", "Zed Zulu", "zed@x.test", "", "Ops") }
        scan("zed")
        waitFor("Username: zed")
    }

    @Test fun addingUserStoresAndListsIt() {
        click("Add User")
        click("Employee")
        type("Full name", "Ann Lee")
        type("Username", "ann")
        type("Password", "ann123")
        type("Email", "ann@attendx.test")
        click("Save")
        waitFor("Ann Lee")
        // single fails unless exactly one employee has the username ann.
        val ann = employees().single { it.username == "ann" }
        assertEquals(listOf("Ann Lee", "ann@attendx.test", "employee"), listOf(ann.fullName, ann.email, ann.role))
        // The password is stored hashed, and the typed one still logs in.
        assertFalse(ann.password.contains("ann123"))
        assertTrue(runBlocking { repo.login("ann", "ann123") } is FirebaseAuthRepository.AuthResult.Success)
        // The count rises from 2 to 3.
        compose.onNodeWithText("Employees: 3").assertExists()
    }

    @Test fun editingAndDeletingChangeEmployeesNode() {
        click("John Doe")
        click("Edit")
        type("Phone", "555-0101")
        // Taking Mary's username shows an error at once; switching back to john, this record's own
        // username, must be accepted.
        type("Username", "mary")
        compose.onNodeWithText("Username already taken").assertExists()
        type("Username", "john")
        type("Password", "john456")
        click("Save")
        // Polls the stored record rather than the screen, waiting up to 10 seconds for the new
        // phone number.
        compose.waitUntil(10000) { runBlocking { repo.fetchEmployee("emp1") }?.phone == "555-0101" }
        assertTrue(runBlocking { repo.login("john", "john456") } is FirebaseAuthRepository.AuthResult.Success)
        // The changed password, like a new user's, is not stored as typed.
        assertFalse(runBlocking { repo.fetchEmployee("emp1") }!!.password.contains("john456"))
        click("Mary Major")
        click("Edit")
        click("Delete")
        // Delete removes the whole employees/emp2 node, and the count then drops to 1.
        compose.waitUntil(10000) { value("employees/emp2") == null }
        assertNull(employees().find { it.fullName == "Mary Major" })
        waitFor("Employees: 1")
    }
}
