/*
 * Holds two UI tests and one view-model test. The first drives every control, checks DataStore,
 * then goes back and reopens settings to see each value shown again. The second checks that two
 * updates made in quick succession both reach storage without dropping an earlier field. The third
 * checks that the key link starts a VIEW intent with an https URI.
 */
package inhale.rip.snowtime

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import inhale.rip.snowtime.data.LocationMode
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.viewmodel.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Polls for up to 5 s until at least one node shows exactly the given text.
     */
    private fun shown(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Uses the one node with a scroll action, the settings LazyColumn, so off-screen items get
     * composed before they are looked up.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun eachControlIsStoredAndShownAgain() {
        launchApp(Settings())
        compose.onNodeWithContentDescription("Settings").performClick()

        compose.onNodeWithText("STATIC").performClick()
        shown("Select location")
        // Takes the first slider in tree order and sets it to 25 through its semantics action,
        // without dragging.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(25f) }
        shown("25 km")
        // Scrolls until the text field is composed, since it lies further down the list.
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("my-key")
        shown("my-key")
        scrollTo("Last hour")
        compose.onNodeWithText("Last hour").performClick()
        // Clicking the label text works because the whole row is toggleable.
        awaitTrue { !storedSettings().showLastHour }
        scrollTo("Filter by temperature")
        compose.onNodeWithText("Filter by temperature").performClick()
        // Turning the filter on must store 0.0 and show the slider label rounded to whole degrees.
        shown("Maximum temperature: 0 °C")
        assertEquals(0.0, storedSettings().maxTemperature)
        compose.onNodeWithText("Filter by temperature").performClick()
        awaitTrue { storedSettings().maxTemperature == null }

        val stored = storedSettings()
        assertEquals(LocationMode.STATIC, stored.locationMode)
        assertEquals(25, stored.searchRadius)
        assertEquals("my-key", stored.apiKey)
        assertEquals(false, stored.showLastHour)

        // Back leads to the main list. With STATIC mode and no stored location, the main list
        // shows the prompt to pick one.
        Espresso.pressBack()
        compose.onNodeWithText("Please select a location in settings").assertExists()
        compose.onNodeWithContentDescription("Settings").performClick()
        // Each control is checked again after reopening, so its shown value must come from
        // storage.
        compose.onNodeWithText("STATIC").assertIsSelected()
        compose.onNodeWithText("25 km").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        compose.onNodeWithText("my-key").assertExists()
        scrollTo("Last hour")
        compose.onNodeWithText("Last hour").assertIsOff()
        compose.onNodeWithText("Maximum temperature", substring = true).assertDoesNotExist()
    }

    @Test
    fun quickUpdatesKeepEachOtherAndTheStoredFields() {
        // The key is stored first so the test can check that the later updates keep it.
        storeSettings(Settings(apiKey = "my-key"))
        val viewModel = SettingsViewModel(app)
        // Both updates run without waiting in between; the stored result must contain both, so
        // each update has to build on the latest settings.
        viewModel.updateLocationMode(LocationMode.STATIC)
        viewModel.updateSearchRadius(25)
        awaitTrue { storedSettings().searchRadius == 25 }
        assertEquals(Settings(apiKey = "my-key", locationMode = LocationMode.STATIC, searchRadius = 25), storedSettings())
    }

    @Test
    fun getApiKeyOpensTheKeyPageInABrowser() {
        val scenario = launchApp(Settings())
        compose.onNodeWithContentDescription("Settings").performClick()
        scrollTo("Get an API key")
        compose.onNodeWithText("Get an API key").performClick()

        // Robolectric records started activities instead of launching them, so the intent can be
        // read back from the shadow.
        scenario.onActivity { activity ->
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https", intent.data?.scheme)
        }
    }
}
