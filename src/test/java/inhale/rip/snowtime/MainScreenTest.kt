/*
 * Checks the main list end to end. The test launches with the key the stub server accepts, sends
 * one fix and waits for a card to appear. It then checks which places are listed and that tapping
 * a card opens and closes its details.
 */
package inhale.rip.snowtime

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import inhale.rip.snowtime.data.Settings
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun gpsFixListsSnowyPlacesInRangeAsCards() {
        launchApp(Settings(apiKey = STUB_KEY))
        compose.waitForIdle()
        // The fix is sent only after the app is idle, so the location collection is already
        // running.
        sendFix(47.26, 11.39)

        // Cards appear asynchronously after the weather request, so the test polls for up to 10 s.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Hall in Tirol").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Innsbruck").assertExists()
        compose.onNodeWithText("Wattens").assertDoesNotExist() // in range, no snow
        compose.onNodeWithText("Seefeld").assertDoesNotExist() // snow, out of range
        compose.onNodeWithText("Humidity: 86 %").assertDoesNotExist()

        // The tap lands on the card's clickable; a first tap opens the details and a second closes
        // them.
        compose.onNodeWithText("Innsbruck").performClick()
        compose.onNodeWithText("Humidity: 86 %").assertExists()
        compose.onNodeWithText("Innsbruck").performClick()
        compose.onNodeWithText("Humidity: 86 %").assertDoesNotExist()
    }
}
