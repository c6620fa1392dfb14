/*
 * Launches MainActivity under Robolectric with native graphics at a phone-sized configuration. It
 * waits until the post-splash screen has content, prints every text, editable text and content
 * description in the semantics tree, and writes a PNG of the window. The empty compose rule
 * attaches to whatever Compose content the launched activity sets.
 */
package com.alpha.development

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn test -Dtest=StartApp`, left out of the normal test run): the backend
 * stand-in, the seeded database, permissions and GPS granted, then MainActivity as a phone shows
 * it after the splash. Prints the text on screen and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Every node of the unmerged tree is walked, so text inside merged buttons is listed
     * separately. Content descriptions are wrapped in brackets, and empty editable fields are
     * dropped.
     */
    private fun screenText(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n ->
                (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }) +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null }) +
                    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            }

    @Test
    fun start() {
        TestEnv.reset()
        TestEnv.grantPermissionsAndGps()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The wait allows up to 20 s for a non-empty screen that no longer shows "Attendance
        // Management", which serves as the splash marker here. waitUntil fails the test on
        // timeout.
        compose.waitUntil(20_000) { screenText().let { it.isNotEmpty() && "Attendance Management" !in it } }
        compose.waitForIdle()
        println("---- screen text ----")
        screenText().forEach { println(it) }
        println("---------------------")
        // The decor view is drawn at its laid-out size. The relative path resolves against the
        // working directory, so target/ must already exist or the write throws.
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/screenshot.png (${view.width}x${view.height})")
        }
    }
}
