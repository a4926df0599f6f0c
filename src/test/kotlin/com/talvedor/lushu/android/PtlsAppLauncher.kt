package com.talvedor.lushu.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher (README, `tools/start.sh`): starts MainActivity under Robolectric on
 * a phone-sized screen, pointed at the backend that `ptls.backend` names, lets it settle and writes
 * a PNG of what it shows to `ptls.screenshot` (default target/screen.png), whose path it prints.
 * A first start shows the consent screen; with `ptls.confirmConsent=true` it taps 我已了解 first.
 * Surefire leaves it out of the usual run (pom.xml excludes Launcher classes); `-Dtest=PtlsAppLauncher` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PtlsAppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        RobolectricDevice.online()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            if (System.getProperty("ptls.confirmConsent") == "true") {
                compose.waitUntil(10_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
                compose.onNode(hasScrollAction()).performScrollToNode(hasText("我已了解"))
                compose.onNodeWithText("我已了解").performClick()
            }
            val settle = System.getProperty("ptls.settleMillis", "4000").toLong()
            val until = System.currentTimeMillis() + settle
            while (System.currentTimeMillis() < until) {
                Thread.sleep(100)
                compose.waitForIdle()
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File(System.getProperty("ptls.screenshot", "target/screen.png")).absoluteFile
                file.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: $file")
            }
        }
    }
}
