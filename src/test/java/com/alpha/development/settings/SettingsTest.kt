/*
 * Drives the settings-area screens and checks their effects on the database, on login credentials
 * and on the backend. Each test composes one screen, or the whole app for the admin flow, fills
 * labelled fields, clicks buttons by their text, and waits for the status message. Stored values
 * are then read with value() and children(), credentials are checked by logging in through the
 * repository, and uploaded files are fetched over HTTP. Image and audio picks are answered through
 * the activity shadow, and the backend base URL is read from a system property.
 */
package com.alpha.development.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.alpha.development.TestEnv
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.data.repository.FirebaseAuthRepository.AuthResult
import com.alpha.development.service.AttendXMessagingService
import com.alpha.development.ui.AttendXApp
import com.alpha.development.ui.screens.AnnouncementsScreen
import com.alpha.development.ui.screens.ChangePasswordScreen
import com.alpha.development.ui.screens.EditProfileScreen
import com.alpha.development.ui.screens.GhostAdminMiscScreen
import com.alpha.development.ui.screens.NotificationsScreen
import com.alpha.development.ui.screens.SupportScreen
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.Base64

// A tall screen, so the forms below the ghost admin cards are composed without scrolling.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SettingsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val repo = FirebaseAuthRepository()
    /**
     * This returns the raw database value: maps for object nodes and null for a missing path.
     */
    private fun value(path: String) = FirebaseDatabase.getInstance().getReference(path).get().result.value
    @Suppress("UNCHECKED_CAST")
    private fun children(path: String) = (value(path) as? Map<String, Map<String, Any?>>).orEmpty().values
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * index picks among fields that share a label; the ban form's Employee ID is the second such
     * field.
     */
    private fun type(label: String, text: String, index: Int = 0) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[index].performTextReplacement(text)
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Only AuthResult.Success counts, and any other result reads as false.
     */
    private fun login(user: String, password: String) = runBlocking { repo.login(user, password) } is AuthResult.Success
    /**
     * The bytes are written to a cache file, and the activity's pending startActivityForResult is
     * answered with that file's URI. The UI must have launched the picker before this is called.
     */
    private fun pick(name: String, bytes: ByteArray) {
        val file = File(compose.activity.cacheDir, name).apply { writeBytes(bytes) }
        compose.runOnIdle {
            val shadow = shadowOf(compose.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }
    /**
     * The helper asserts a 200 status before returning the body bytes.
     */
    private fun fetch(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
        assertEquals(200, it.code)
        it.body!!.bytes()
    }

    @Before fun setUp() = TestEnv.reset()

    @Test fun announcementIsCreatedListedAndDeleted() {
        compose.setContent { AnnouncementsScreen({}, "admin") }
        waitFor("Welcome to AttendX")
        type("Title", "Holiday")
        type("Message", "Office closed Friday")
        click("Post Announcement")
        waitFor("Announcement created successfully")
        compose.onNodeWithText("Office closed Friday").assertExists()
        // Filtering on title leaves out the seeded announcement, and the posted one must record
        // admin as its creator.
        assertEquals(listOf("admin"), children("announcements").filter { it["title"] == "Holiday" }.map { it["createdBy"] })
        compose.onNodeWithContentDescription("Delete Holiday").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Office closed Friday")).fetchSemanticsNodes().isEmpty() }
        // After the delete, only the seeded announcement remains stored.
        assertEquals(listOf("Welcome to AttendX"), children("announcements").map { it["title"] })
    }

    @Test fun profileAndPasswordAreSaved() {
        // The compose rule allows one setContent per test, so this state swaps the screen in
        // place.
        var passwordScreen by mutableStateOf(false)
        compose.setContent { if (passwordScreen) ChangePasswordScreen({}, "emp1") else EditProfileScreen({}, "emp1") }
        waitFor("John Doe")
        type("Phone", "5550100")
        type("Address", "MG Road")
        click("Save Profile")
        waitFor("Profile updated successfully")
        // fullName is expected to be unchanged, while phone and address hold the typed values.
        assertEquals(listOf("John Doe", "5550100", "MG Road"), listOf("fullName", "phone", "address").map { value("employees/emp1/$it") })

        passwordScreen = true
        click("Update Password")
        waitFor("Password cannot be empty")
        type("New Password", "secret99")
        type("Confirm Password", "secret98")
        click("Update Password")
        waitFor("Passwords do not match")
        // The old password must still work after the empty and mismatched attempts, which shows
        // neither of them saved anything.
        assertTrue(login("john", "john123"))
        type("Confirm Password", "secret99")
        click("Update Password")
        waitFor("Password updated successfully")
        // The new password must log in, and the old one must be refused.
        assertTrue(login("john", "secret99") && !login("john", "john123"))
    }

    @Test fun adminEditsOwnProfileAndPasswordOnTheAdminNode() {
        compose.setContent { AttendXApp() }
        waitFor("Login")
        type("Username", "admin")
        type("Password", "admin123")
        click("Login")
        // Settings is matched together with a click action, so a non-clickable node with the same
        // description does not match.
        compose.waitUntil(10000) { compose.onAllNodes(hasContentDescription("Settings") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Settings") and hasClickAction()).performClick()
        click("Edit profile")
        type("Phone", "5550199")
        click("Save Profile")
        waitFor("Profile updated successfully")
        compose.onNodeWithContentDescription("Back").performClick()
        // The focus left by the closed form moves the pager to a neighbouring tab: come back to Settings.
        compose.onNode(hasContentDescription("Settings") and hasClickAction()).performClick()
        click("Change password")
        type("New Password", "admin99")
        type("Confirm Password", "admin99")
        click("Update Password")
        waitFor("Password updated successfully")
        assertTrue(login("admin", "admin99") && !login("admin", "admin123"))
        // The admin's edits must be stored under admins/admin1, and no employees/admin1 node may
        // be created.
        assertEquals("5550199", value("admins/admin1/phone"))
        assertNull(value("employees/admin1"))
    }

    @Test fun profilePhotoUploadStoresTheServedUrl() {
        compose.setContent { EditProfileScreen({}, "emp1") }
        waitFor("John Doe")
        click("Change Photo")
        // The PNG is encoded in memory, and pick() writes it to a file before answering the
        // picker.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick("me.png", png.toByteArray())
        waitFor("Profile photo updated")
        // The avatar draws the uploaded picture in place of the initials.
        compose.waitUntil(10000) { compose.onAllNodes(hasContentDescription("John Doe")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("JD").assertDoesNotExist()
        val url = value("employees/emp1/profileImage") as String
        // The URL must start with the backend base URL, and the assertion message shows the URL if
        // it does not.
        assertTrue(url, url.startsWith(System.getProperty("attendx.baseUrl")!!))
        assertTrue(fetch(url).isNotEmpty())
    }

    @Test fun downloadedToneIsListedAndDeleted() {
        // A ghost admin's alert carries a tone uploaded to the backend: the service keeps it in custom_tones.
        val audio = ByteArray(2000) { (it % 251).toByte() }
        // The JSON body posts the base64 audio to /upload-tone, and the response's url field
        // becomes the toneUrl in the alert.
        val upload = """{"adminId":"ghost1","toneName":"bell","base64Audio":"${Base64.getEncoder().encodeToString(audio)}","duration":1}"""
        val url = OkHttpClient().newCall(Request.Builder().url(System.getProperty("attendx.baseUrl") + "/upload-tone")
            .post(upload.toRequestBody("application/json".toMediaType())).build()).execute().use { JSONObject(it.body!!.string()).getString("url") }
        Robolectric.setupService(AttendXMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf(
            "notifType" to "ghost_alert", "title" to "Fire drill", "toneUrl" to url, "toneName" to "bell")))
        val dir = File(compose.activity.filesDir, "custom_tones")
        val deadline = System.currentTimeMillis() + 5000
        // Polling continues until exactly one file of the full 2000 bytes exists, so a partial
        // download is not accepted. The main looper is idled on each pass.
        while (dir.listFiles()?.singleOrNull()?.length() != audio.size.toLong() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
        val tone = dir.listFiles()!!.single()
        compose.setContent { NotificationsScreen {} }
        // The tone list labels its controls with the file name without its extension.
        compose.onNodeWithContentDescription("Play ${tone.nameWithoutExtension}").assertExists()
        compose.onNodeWithContentDescription("Delete ${tone.nameWithoutExtension}").performClick()
        compose.onNodeWithText("No custom tones downloaded").assertExists()
        // Deleting must remove the file from disk, not only from the list.
        assertTrue(!tone.exists())
    }

    @Test fun supportMessageIsStored() {
        compose.setContent { SupportScreen("emp1", "John Doe", "john@attendx.test", {}) }
        type("Subject", "Cannot check in")
        type("Message", "GPS says I am outside the office")
        click("Send Message")
        waitFor("Message sent successfully", substring = true)
        // single() also fails if the send stores more than one ticket.
        val ticket = children("supportTickets").single()
        assertEquals(listOf("emp1", "john@attendx.test", "Cannot check in", "GPS says I am outside the office"),
            listOf("userId", "userEmail", "subject", "message").map { ticket[it] })
    }

    @Test fun ghostAdminCreatesUserBansUserCreatesAdminAndChatGroup() {
        compose.setContent { GhostAdminMiscScreen("ghost1", {}) }
        type("Employee ID", "emp9")
        type("Full Name", "Nina Patel")
        type("Email", "nina@attendx.test")
        type("Password", "nina123")
        click("Create User")
        waitFor("User emp9 created")
        // Logging in with the new ID and password shows the credentials were stored.
        assertTrue(login("emp9", "nina123"))
        // A duplicate employee ID must be refused and leave emp1's name untouched. The email field
        // keeps its earlier value.
        type("Employee ID", "emp1")
        type("Full Name", "Impostor")
        type("Password", "x")
        click("Create User")
        waitFor("Employee ID emp1 already exists")
        assertEquals("John Doe", value("employees/emp1/fullName"))

        type("Employee ID", "emp2", index = 1)
        click("Suspend User")
        waitFor("User suspended")
        // The comparison with true is needed because value() returns Any?.
        assertTrue(value("employees/emp2/suspended") == true)

        click("Admin Management")
        type("Admin Username", "ops")
        type("Admin Password", "ops123")
        click("Create Admin")
        waitFor("Done")
        assertTrue(login("ops", "ops123"))
        click("Close")

        click("Chat Groups")
        type("Group Name", "Ops Team")
        click("Create Group")
        waitFor("Group Ops Team created")
        // The new group's only member must be its creator, ghost1.
        val group = children("groups").single { it["name"] == "Ops Team" }
        assertEquals(setOf("ghost1"), (group["members"] as Map<*, *>).keys)
        compose.onNodeWithContentDescription("Delete Ops Team").performClick()
        waitFor("Group Ops Team deleted")
        assertTrue(children("groups").none { it["name"] == "Ops Team" })
    }

    @Test fun toneUploadReturnsAUrlTheBackendServes() {
        compose.setContent { GhostAdminMiscScreen("ghost1", {}) }
        click("Custom Tone")
        val audio = ByteArray(3000) { (it % 251).toByte() }
        pick("bell.mp3", audio)
        waitFor("Tone uploaded: http", substring = true)
        // The full status text is read from the Text semantics property, because the URL is known
        // only after the upload.
        val text = compose.onNode(hasText("Tone uploaded:", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        // The bytes served at the returned URL must equal the picked 3000 bytes exactly.
        assertArrayEquals(audio, fetch(text.removePrefix("Tone uploaded: ")))
    }
}
