/*
 * Drives MainActivity under Robolectric as a user would: through the notification, location and
 * GPS gates, the splash and login, role-based tabs, back-button and swipe navigation, the offline
 * badge and the in-app update dialog. Small helpers wrap the Compose test rule. They find nodes by
 * visible text, tabs by content description plus a click action, and text fields by label.
 * Robolectric shadows answer the permission prompts, the settings screen, network changes and
 * started activities. value reads the Realtime Database, while post and the APK upload reach the
 * HTTP server named by the attendx.baseUrl system property. Each test starts from TestEnv.reset()
 * and launches its own ActivityScenario.
 */
package com.alpha.development.shell

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alpha.development.MainActivity
import com.alpha.development.TestEnv
import com.google.firebase.database.FirebaseDatabase
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** Jobs 1, 2, 3, 20, 21, 22: started from MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * An empty rule launches nothing; each test opens MainActivity through ActivityScenario, and
     * the rule then queries whatever Compose content that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val http = OkHttpClient()

    /**
     * Clearing appVersion before and after each test makes the server answer GET /app-version with
     * 404, so no update dialog appears unless a test publishes a version itself.
     */
    @Before fun setUp() { TestEnv.reset(); TestEnv.server.appVersion = null }
    @After fun tearDown() { TestEnv.server.appVersion = null }

    /**
     * has only asks whether a matching node exists in the semantics tree, even off screen. shown
     * also needs the node to be displayed, and it returns false when the text matches more than
     * one node, because onNodeWithText then fails.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Times out after 15 seconds by throwing, which fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { has(text) }
    private fun shown(text: String) = runCatching { compose.onNodeWithText(text).assertIsDisplayed() }.isSuccess
    /**
     * Requiring a click action keeps a tab from matching non-clickable nodes that carry the same
     * content description.
     */
    private fun tab(label: String) = compose.onNode(hasContentDescription(label) and hasClickAction())
    private fun hasTab(label: String) =
        compose.onAllNodes(hasContentDescription(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
    /**
     * Text fields are found by their label. hasText matches a field's label as well as its
     * content, so the lookup still works after text is typed. Two fields with the same label would
     * make onNode fail.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Reads the Task's result at once with no wait, so this only works when get() has already
     * completed; an unfinished Task throws on result.
     */
    private fun value(path: String) = FirebaseDatabase.getInstance().getReference(path).get().result.value

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
    /**
     * Waits for the login screen first, because the gates and splash can come before it.
     */
    private fun login(user: String, password: String) {
        waitFor("Login")
        field("Username").performTextReplacement(user)
        field("Password").performTextReplacement(password)
        compose.onNodeWithText("Login").performClick()
    }
    /**
     * Back goes through the activity's OnBackPressedDispatcher, then waitForIdle lets Compose
     * settle before the caller checks the screen.
     */
    private fun back(s: ActivityScenario<MainActivity>) {
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }
    /**
     * Posts JSON to the server and fails the test on any status other than 200; use closes the
     * response.
     */
    private fun post(path: String, json: String) = http.newCall(Request.Builder().url(System.getProperty("attendx.baseUrl") + path)
        .post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { assertEquals(200, it.code) }

    @Test fun gatesInOrderThenSplashThenLogin() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS starts off so that, once both permissions are granted, a third gate asks for GPS
        // instead of being skipped.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val s = launch()
        // Notification, then location: each button asks; the answer granted opens the next gate.
        for ((gate, next) in listOf("Notification Permission Required" to "Location Permission Required",
            "Location Permission Required" to "GPS Required")) {
            waitFor(gate)
            compose.onNodeWithText("Grant Permission").performClick()
            s.onActivity { a ->
                // The system's permission screen answers through the activity's result path.
                val perms = shadowOf(a).lastRequestedPermission.requestedPermissions
                // Granting through the application shadow makes later permission checks pass. The
                // results array is all zeros, which is PackageManager.PERMISSION_GRANTED for every
                // requested name.
                shadowOf(app).grantPermissions(*perms)
                shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size)))
            }
            // The next gate appearing shows that the granted result was accepted.
            waitFor(next)
        }
        // GPS: the button opens the location settings; coming back with GPS on passes the gate.
        compose.onNodeWithText("Open Settings").performClick()
        // GPS is turned on before the result is delivered, so the check on return finds it
        // enabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        s.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.action)
            // The settings screen comes back with RESULT_CANCELED, so passing the gate depends on
            // the provider state, not on the result code.
            shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null)
        }
        // The splash text appears after the last gate, then gives way to the login screen; the
        // assertion below confirms the splash is gone.
        waitFor("Attendance Management")
        waitFor("Login")
        assertFalse(has("Attendance Management"))
        // By the time login shows, all four notification channels must exist.
        val nm = app.getSystemService(NotificationManager::class.java)!!
        for (id in listOf("attendx_chat", "attendx_general", "attendx_custom_tones", "attendx_calls"))
            assertNotNull(id, nm.getNotificationChannel(id))
    }

    @Test fun loginByRoleSessionRestoredSignOutAbout() {
        TestEnv.grantPermissionsAndGps()
        var s = launch()
        // A wrong password for a real user must keep the login screen up and show an error.
        login("admin", "wrong")
        waitFor("Invalid credentials")
        field("Password").performTextReplacement("admin123")
        assertFalse("typing clears the error", has("Invalid credentials"))
        compose.onNodeWithText("Login").performClick()
        compose.waitUntil(15_000) { hasTab("Users") }
        // An admin sees Users but no Check-in tab; the mapped list lines up with the labels in
        // order.
        assertEquals(listOf(true, true, true, true, false), listOf("Home", "Chat", "Work", "Settings", "Check-in").map(::hasTab))
        // Login stores a messaging token under the admin's database node.
        assertNotNull("FCM token on the admin's node", value("admins/admin1/fcmToken"))
        // The Users tab's Back arrow lands on Home.
        tab("Users").performClick()
        // Employees: 2 matches the two seeded employees.
        compose.waitUntil(5_000) { shown("Employees: 2") }
        // More than one Back node can sit in the semantics tree, so the first one that is
        // displayed is clicked; first throws if none is displayed.
        val backs = compose.onAllNodes(hasContentDescription("Back") and hasClickAction())
        backs.fetchSemanticsNodes().indices.map { backs[it] }.first { runCatching { it.assertIsDisplayed() }.isSuccess }.performClick()
        compose.waitUntil(5_000) { shown("Hello, admin") }

        // A restart restores the session from user_prefs.
        s.close()
        s = launch()
        // No login happens here, so the tabs returning proves the session came back from the saved
        // preferences.
        compose.waitUntil(15_000) { hasTab("Users") }

        tab("Settings").performClick()
        compose.onNodeWithText("About AttendX").performScrollTo().performClick()
        // The About dialog reports version 1.0.0.
        waitFor("Version 1.0.0")
        compose.onNodeWithText("Close").performScrollTo().performClick()
        compose.waitUntil(5_000) { !has("Version 1.0.0") }
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitFor("Login")
        // Sign-out removes the saved uid, so a restart would not restore the session.
        assertNull(app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("uid", null))

        login("john", "john123")
        compose.waitUntil(15_000) { hasTab("Check-in") }
        // An employee gets Check-in in place of Users.
        assertEquals(listOf(true, true, true, true, false), listOf("Home", "Chat", "Work", "Settings", "Users").map(::hasTab))
        assertNotNull("FCM token on the employee's node", value("employees/emp1/fcmToken"))
        s.close()
    }

    @Test fun swipeAndNavThenBackGoesHomeAndDoubleBackExitsOfflineBadge() {
        TestEnv.grantPermissionsAndGps()
        val s = launch()
        login("john", "john123")
        waitFor("Hello, John Doe")
        // Swiping left moves off the Home page, so the greeting is no longer displayed.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitUntil(5_000) { !shown("Hello, John Doe") }
        // Back from any other page returns to Home instead of leaving the app.
        back(s)
        compose.waitUntil(5_000) { shown("Hello, John Doe") }
        // Choosing a tab follows the same rule as a swipe: back returns to Home.
        tab("Work").performClick()
        compose.waitUntil(5_000) { !shown("Hello, John Doe") }
        back(s)
        compose.waitUntil(5_000) { shown("Hello, John Doe") }

        // The offline badge follows the network.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork
        assertFalse(has("Offline"))
        // Capabilities without NET_CAPABILITY_INTERNET on the active network make the app show
        // Offline; adding that capability back below clears the badge.
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance())
        waitFor("Offline")
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        compose.waitUntil(5_000) { !has("Offline") }

        // The activity is captured so isFinishing can be checked after each back press.
        lateinit var activity: Activity
        s.onActivity { activity = it }
        // On Home, the first back only shows a toast and keeps the activity; the second back
        // finishes it.
        back(s)
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        back(s)
        assertTrue(activity.isFinishing)
    }

    @Test fun updateDialogOnlyForNewerVersionDownloadsAndInstalls() {
        TestEnv.grantPermissionsAndGps()
        // 300,000 bytes of the pattern 0, 1, …, 250 repeated (byte 251 is 0 again), so the
        // downloaded copy can be compared byte by byte with what was uploaded.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        // Uploads the APK as the file part of a multipart form; the server's JSON reply carries
        // the URL the app will download from.
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "app.apk", apk.toRequestBody("application/vnd.android.package-archive".toMediaType())).build()
        val apkUrl = http.newCall(Request.Builder().url(System.getProperty("attendx.baseUrl") + "/upload-media").post(upload).build())
            .execute().use { JSONObject(it.body!!.string()).getString("url") }

        // The same version as installed (manifest versionCode 1): no dialog.
        post("/app-version", """{"versionName":"1.0.0","versionCode":1,"changelog":"same","apkUrl":"$apkUrl"}""")
        var s = launch()
        waitFor("Login")
        // When no dialog should show there is nothing to wait for, so the test gives the version
        // check about a second of idle passes before asserting.
        repeat(10) { Thread.sleep(100); compose.waitForIdle() }
        assertFalse(has("Update available"))
        s.close()

        // versionCode 2 exceeds the installed 1, so this launch must offer the update with its
        // name and changelog.
        post("/app-version", """{"versionName":"2.0.0","versionCode":2,"changelog":"Faster check-in","apkUrl":"$apkUrl"}""")
        s = launch()
        waitFor("Update available")
        compose.onNodeWithText("Version 2.0.0").assertIsDisplayed()
        compose.onNodeWithText("Faster check-in").assertIsDisplayed()
        compose.onNodeWithText("Update").performClick()
        // The dialog closes once the download ends and the installer is started.
        compose.waitUntil(15_000) { !has("Update available") }
        // The install intent is taken from the application shadow's started activities. It must be
        // an ACTION_VIEW for the APK MIME type, with read permission granted on a URI from the
        // app's FileProvider.
        val install: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("com.alpha.development.fileprovider", install.data!!.authority)
        // The URI's last path segment names the file saved under cacheDir/updates, and its bytes
        // must equal the uploaded APK.
        val got = java.io.File(app.cacheDir, "updates/" + install.data!!.lastPathSegment).readBytes()
        assertTrue("the installer gets the downloaded APK", got.contentEquals(apk))
        s.close()
    }
}
