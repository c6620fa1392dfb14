package com.alpha.development.tmpshell

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alpha.development.MainActivity
import com.alpha.development.TestEnv
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class TmpShot {
    @get:Rule val compose = createEmptyComposeRule()
    @Test fun shot() {
        TestEnv.reset(); TestEnv.grantPermissionsAndGps()
        ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("user_prefs", 0).edit()
            .putString("uid", "emp1").putString("name", "John Doe").putString("role", "Employee").commit()
        val s = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(15000) { compose.onAllNodes(hasContentDescription("Settings") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        fun snap(n: String) = s.onActivity { a -> val v = a.window.decorView; val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b)); File("/tmp/$n.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        compose.waitForIdle(); snap("home")
        compose.onNode(hasContentDescription("Settings") and hasClickAction()).performClick()
        compose.waitForIdle(); Thread.sleep(500); compose.waitForIdle(); snap("settings")
    }
}
