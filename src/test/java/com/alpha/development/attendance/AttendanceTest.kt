/*
 * Robolectric Compose tests for the attendance, records and office-settings screens, run against
 * TestEnv's seeded database and backend. Each test resets the environment, grants permissions and
 * GPS, and reports biometrics as unavailable. It then sets office hours and a simulated GPS fix,
 * renders one screen, and drives it by visible text. Finally it reads database paths under
 * attendance/, holidays/, employees/ and office to confirm what was written. Deadlines come from
 * the current clock, so they are set relative to now.
 */
package com.alpha.development.attendance

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.alpha.development.TestEnv
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.AppUser
import com.alpha.development.ui.screens.AttendanceRecordsScreen
import com.alpha.development.ui.screens.AttendanceScreen
import com.alpha.development.ui.screens.OfficeSettingsScreen
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assume.assumeTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AttendanceTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The repository writes records directly to set up a test and reads the office back
     * afterwards.
     */
    private val repo = FirebaseAuthRepository()
    private val john = AppUser("emp1", "John Doe", "employee")
    /**
     * The date is formatted when the test instance is built, before any test switches the default
     * locale.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    private fun ref(path: String) = FirebaseDatabase.getInstance().getReference(path)
    /**
     * Returns the raw value at the path. It is null when nothing is stored there, which the
     * assertNull checks rely on.
     */
    private fun value(path: String) = ref(path).get().result.value
    /**
     * Polls for up to 5 s until some node's text equals the given text, or contains it when
     * substring is true.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(5000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText fails unless exactly one node carries the text. The node is scrolled into
     * view before the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Returns minutes since midnight, so 14:30 gives 14*60+30 = 870.
     */
    private fun minutesNow() = Calendar.getInstance().let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }
    /**
     * hhmm(870) gives "14:30". Locale.US keeps ASCII digits even after a test switches the default
     * locale to Arabic.
     */
    private fun hhmm(m: Int) = String.format(Locale.US, "%02d:%02d", m / 60, m % 60)
    private fun officeHours(checkIn: String, checkOut: String) {
        ref("office/checkInTime").setValue(checkIn)
        ref("office/checkOutTime").setValue(checkOut)
    }
    /**
     * The fix has 5 m accuracy and is stamped with the current wall-clock time and
     * elapsed-realtime time.
     */
    private fun gps(lat: Double, lng: Double) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    /**
     * The locale is captured so restoreLocale can undo the switch made in the records test.
     */
    private val locale = Locale.getDefault()
    @After fun restoreLocale() = Locale.setDefault(locale)

    @Before fun setUp() {
        TestEnv.reset()
        TestEnv.grantPermissionsAndGps()
        // A device without biometrics: check-in needs no prompt, enrolment is refused.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
    }

    @Test fun employeeInsideRadiusChecksIn() {
        // The check-in deadline is one hour from now, capped at 23:59. At 23:30, for example,
        // 1410+60 = 1470 is capped to 1439, which gives "23:59" rather than an invalid "24:30".
        officeHours(hhmm(minOf(minutesNow() + 60, 23 * 60 + 59)), "23:59")
        gps(12.9717, 77.5947)
        compose.setContent { AttendanceScreen(john) }
        waitFor("Tap to check in")
        click("Tap to check in")
        // The test polls the database until the status becomes checked_in, then expects the button
        // to switch to check-out.
        compose.waitUntil(5000) { value("attendance/emp1/$today/status") == "checked_in" }
        assertEquals("John Doe", value("attendance/emp1/$today/employeeName"))
        waitFor("Tap to check out")
    }

    @Test fun checkInRefusedOutsideRadiusAndAfterCheckInTime() {
        val now = minutesNow()
        // The test is skipped in the first minute after midnight, where now - 1 would be negative.
        // At 09:00 the deadline becomes 08:59, already past.
        assumeTrue(now >= 1)
        officeHours(hhmm(now - 1), "23:59")
        gps(12.99, 77.5946) // about 2 km north of the office
        compose.setContent { AttendanceScreen(john) }
        waitFor("Out of zone")
        click("Out of zone")
        waitFor("You are outside the office location", substring = true)
        // Moving the fix back inside clears the out-of-zone refusal. The second refusal therefore
        // comes from the time rule, and no record may be written.
        gps(12.9716, 77.5946)
        waitFor("Tap to check in")
        click("Tap to check in")
        waitFor("Check-in time is over", substring = true)
        assertNull(value("attendance/emp1/$today"))
    }

    @Test fun checkOutAfterOfficeTimeUpdatesRecord() {
        // A checked-in record is written through the repository, so the screen opens in its
        // check-out state.
        runBlocking { repo.checkIn("emp1", "John Doe", today, "08:55", false, "") }
        officeHours("09:00", "00:00")
        compose.setContent { AttendanceScreen(john) }
        waitFor("Tap to check out")
        click("Tap to check out")
        // The confirming button is selected by its text and a click action together.
        compose.onNode(hasText("Check out") and hasClickAction()).performClick()
        compose.waitUntil(5000) { value("attendance/emp1/$today/status") == "checked_out" }
        // Only non-emptiness is checked, because the stored check-out time depends on the clock.
        assertEquals(false, (value("attendance/emp1/$today/checkOutTime") as String).isEmpty())
        waitFor("Done for today")
    }

    @Test fun recordsListCheckInMarkAbsentPresentAndHoliday() {
        runBlocking { repo.checkIn("emp1", "John Doe", today, "08:55", false, "") }
        Locale.setDefault(Locale.forLanguageTag("ar-EG")) // Arabic-Indic digits: the date key stays Latin
        compose.setContent { AttendanceRecordsScreen() }
        // The counts are read before and after Revoke. Revoking deletes John's record and raises
        // Absent from 1 to 2.
        waitFor("Present (1)")
        compose.onNodeWithText("In: 08:55").assertExists()
        waitFor("Absent (1)")
        click("Revoke")
        waitFor("Absent (2)")
        assertNull(value("attendance/emp1/$today"))
        compose.onAllNodesWithText("Mark Present")[1].performScrollTo().performClick() // Mary
        compose.waitUntil(5000) { value("attendance/emp2/$today/status") == "present_manual" }
        // onNode requires exactly one toggleable node, which is the holiday switch. Turning it on
        // stores "Holiday" under holidays/<today>.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitFor("Marked as Holiday")
        assertEquals("Holiday", value("holidays/$today"))
    }

    @Test fun officeSettingsSaveAndReload() {
        compose.setContent { OfficeSettingsScreen() }
        waitFor("Head Office")
        // "150.0" is the radius shown on load, and it must come back unchanged after the save.
        compose.onNodeWithText("150.0").assertExists()
        gps(12.98, 77.6)
        click("Fetch Current Location")
        // Fetching copies the simulated fix into the form, so "12.98" appears.
        waitFor("12.98")
        compose.onNodeWithText("Head Office").performTextReplacement("Main Office")
        click("Save Settings")
        waitFor("Office settings saved successfully")
        // The office is read back through the repository, and !! fails the test when none is
        // stored.
        val office = runBlocking { repo.fetchOffice() }!!
        assertEquals("Main Office", office.officeName)
        assertEquals(12.98, office.latitude, 1e-9)
        assertEquals(150.0, office.geofenceRadius, 0.0)
    }

    /**
     * With biometrics reported unavailable in setUp, choosing Face shows the hardware message and
     * is not kept. Saving stores biometricRequired = true and faceEnabled = false.
     */
    @Test fun biometricSetupFromCheckInTabSavesSettings() {
        compose.setContent { AttendanceScreen(john) }
        click("Biometric setup")
        click("Face")
        waitFor("no usable biometric hardware", substring = true)
        click("Biometric required")
        click("Save")
        waitFor("Biometric settings updated successfully")
        assertEquals(true, value("employees/emp1/biometricRequired"))
        assertEquals(false, value("employees/emp1/faceEnabled"))
    }
}
