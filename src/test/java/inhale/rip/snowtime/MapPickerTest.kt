/*
 * Checks the map picker by opening it through settings in STATIC mode and confirming the button
 * starts disabled. It then taps a known pixel of the MapView and confirms the pick. The stored
 * static location must match the map's own projection of that pixel.
 */
package inhale.rip.snowtime

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import inhale.rip.snowtime.data.LocationMode
import inhale.rip.snowtime.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.api.IGeoPoint
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class MapPickerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Searches the view tree depth-first for the first MapView; returns null if there is none.
     */
    private fun findMap(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findMap(group.getChildAt(it)) } }

    @Test
    fun tappedPointIsStoredAsTheStaticLocation() {
        // STATIC mode makes the settings screen offer the "Select location" entry.
        val scenario = launchApp(Settings(locationMode = LocationMode.STATIC, apiKey = STUB_KEY))
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Select location").performClick()
        // No point has been picked yet, so confirm must be disabled.
        compose.onNodeWithText("Confirm location").assertIsNotEnabled()

        lateinit var map: MapView
        val location = IntArray(2)
        // The view lookup and the window position run on the main thread inside onActivity.
        scenario.onActivity { activity ->
            map = findMap(activity.window.decorView)!!
            map.getLocationInWindow(location)
        }
        val tapX = map.width * 0.75f
        val tapY = map.height * 0.25f
        // The expected point is computed before the tap through the map's own projection, so the
        // check does not depend on the zoom or centre chosen at start.
        val expected: IGeoPoint = map.projection.fromPixels(tapX.toInt(), tapY.toInt())
        // The click offset is the map's window position plus the tap pixel, so the tap lands on
        // that same map pixel.
        compose.onRoot().performTouchInput { click(Offset(location[0] + tapX, location[1] + tapY)) }
        // The map waits out the double-tap timeout before it takes a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onNodeWithText("Selected location", substring = true).assertExists()
        compose.onNodeWithText("Confirm location").performClick()

        // The save completes asynchronously; awaitTrue runs the main looper until the stored value
        // appears.
        awaitTrue { storedSettings().staticLocation != null }
        val stored = storedSettings().staticLocation!!
        // A tolerance of 0.01 degree absorbs the pixel rounding between the projection and the
        // tap.
        assertEquals(expected.latitude, stored.latitude, 0.01)
        assertEquals(expected.longitude, stored.longitude, 0.01)
        // After returning, waits up to 5 s for a text of the stored coordinates in six decimals
        // prefixed with "Selected:".
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Selected: %.6f, %.6f".format(stored.latitude, stored.longitude))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }
}
