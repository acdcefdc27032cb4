/*
 * Starts the stub weather server, grants location, launches MainActivity and optionally types a
 * key into settings. It then sends one fix and waits until no indeterminate progress indicator
 * remains. Finally, it prints every text node and saves a PNG of the decor view to
 * target/screenshot.png.
 */
package inhale.rip.snowtime

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app in its host, Robolectric, against the weather stand-in. Not part of the
 * test run; started by the README's command with -Dlat, -Dlon and, to type one into the settings
 * screen as a user would, -Dkey (the stand-in accepts "stub-key").
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * An empty compose rule is used because the activity, launched through ActivityScenario, sets
     * its own content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        WeatherStubServer.start()
        grantLocation()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        System.getProperty("key")?.let { key ->
            compose.onNodeWithContentDescription("Settings").performClick()
            // Assumes the key field is the only node with a SetText action on the settings screen;
            // onNode fails if none or several match.
            compose.onNode(hasSetTextAction()).performTextInput(key)
            compose.waitForIdle()
            // Back from SETTINGS returns to the main list, where the fix will be shown.
            Espresso.pressBack()
        }
        // When -Dlat or -Dlon is absent, the default coordinates are used.
        sendFix(
            System.getProperty("lat", "47.2692").toDouble(),
            System.getProperty("lon", "11.4041").toDouble(),
        )
        // Waits up to 10 s for the last indeterminate progress node to disappear; waitUntil throws
        // on timeout.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                .fetchSemanticsNodes().isEmpty()
        }

        // The unmerged tree lists texts that a card merges into one node as separate entries. Each
        // node's Text value is a list, so it is flattened before printing.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("screen: $it") }
        val shot = File("target/screenshot.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap is sized to the decor view and drawn under the NATIVE graphics mode
            // selected on the class.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Android ignores the quality argument for lossless PNG output.
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${shot.absolutePath}")
    }
}
