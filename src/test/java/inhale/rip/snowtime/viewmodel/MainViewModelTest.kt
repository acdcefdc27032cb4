/*
 * Drives MainViewModel against the local weather server with settings stored beforehand and a GPS
 * fix at Innsbruck, then reads its snowLocations, lastRefreshTime and isLoading states. The usual
 * path is loaded: store the settings, build the view model, feed the fix and wait for a finished
 * refresh. The tests cover filtering by time window and temperature, every sort option, distance
 * order in static mode, and when refreshData, clearAndRefresh and settings changes do or don't
 * fetch.
 */
package inhale.rip.snowtime.viewmodel

import androidx.test.ext.junit.runners.AndroidJUnit4
import inhale.rip.snowtime.STUB_KEY
import inhale.rip.snowtime.WeatherStubServer
import inhale.rip.snowtime.app
import inhale.rip.snowtime.awaitTrue
import inhale.rip.snowtime.data.LocationMode
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.data.SortOption
import inhale.rip.snowtime.fix
import inhale.rip.snowtime.storeSettings
import inhale.rip.snowtime.storedSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint

/**
 * Near the fix, within 30 km, the stand-in has Innsbruck (1h 0.8, 3h 2.1, -2 °C), Hall in Tirol
 * (3h 1.2, -1.5 °C), Seefeld (1h 1.5, 3h 3.9, -6 °C) and Telfs (1h 0.3, -0.5 °C) with snow.
 */
@RunWith(AndroidJUnit4::class)
class MainViewModelTest {
    private val innsbruck = fix(47.26, 11.39)
    /**
     * A 30 km radius around the fix takes in exactly the four snowy stations listed above, and
     * each test varies this base through copy.
     */
    private val base = Settings(apiKey = STUB_KEY, searchRadius = 30)

    @Before
    fun startStub() = WeatherStubServer.start()

    private fun loaded(settings: Settings): MainViewModel {
        storeSettings(settings)
        val viewModel = MainViewModel(app)
        viewModel.updateGpsLocation(innsbruck)
        // isLoading alone could be false before any fetch starts, so a set lastRefreshTime is also
        // required to show that one has finished.
        awaitTrue { viewModel.lastRefreshTime.value != null && !viewModel.isLoading.value }
        return viewModel
    }

    private fun names(settings: Settings) = loaded(settings).snowLocations.value.map { it.name }

    /** Runs the main looper for a while, so that a refresh that should not happen would show. */
    private fun settle() {
        val end = System.currentTimeMillis() + 500
        awaitTrue { System.currentTimeMillis() > end }
    }

    @Test
    fun filtersByTheShownWindowsTheMinimumAndTheMaximumTemperature() {
        assertEquals(setOf("Innsbruck", "Hall in Tirol", "Seefeld", "Telfs"), names(base).toSet())
        // Without the 3-hour window, Hall in Tirol drops out because it only has a 3h amount,
        // while Telfs stays on its 1h 0.3.
        assertEquals(
            setOf("Innsbruck", "Seefeld", "Telfs"),
            names(base.copy(showLastThreeHours = false)).toSet(),
        )
        // Without the 1-hour window, Telfs drops out because it only has a 1h amount.
        assertEquals(
            setOf("Innsbruck", "Hall in Tirol", "Seefeld"),
            names(base.copy(showLastHour = false)).toSet(),
        )
        // With both windows hidden, no station qualifies, so the list is empty rather than
        // unfiltered.
        assertEquals(
            emptyList<String>(),
            names(base.copy(showLastHour = false, showLastThreeHours = false)),
        )
        // Innsbruck's hour (0.8) is below the minimum although its three hours (2.1) are not.
        assertEquals(setOf("Hall in Tirol", "Seefeld"), names(base.copy(minSnowAmount = 1.0)).toSet())
        // With only the 3-hour window shown, Innsbruck's 2.1 passes the 1.0 minimum, while Telfs
        // has no 3h amount.
        assertEquals(
            setOf("Innsbruck", "Hall in Tirol", "Seefeld"),
            names(base.copy(minSnowAmount = 1.0, showLastHour = false)).toSet(),
        )
        // A -1.8 °C maximum keeps Innsbruck (-2) and Seefeld (-6) and drops Hall in Tirol (-1.5)
        // and Telfs (-0.5).
        assertEquals(setOf("Innsbruck", "Seefeld"), names(base.copy(maxTemperature = -1.8)).toSet())
    }

    @Test
    fun sortsByEachOption() {
        // The snow orders match each station's largest amount: Seefeld 3.9, Innsbruck 2.1, Hall in
        // Tirol 1.2, Telfs 0.3. The temperature orders run from Telfs at -0.5 to Seefeld at -6.
        val expected = mapOf(
            SortOption.SNOW_AMOUNT_DESC to listOf("Seefeld", "Innsbruck", "Hall in Tirol", "Telfs"),
            SortOption.SNOW_AMOUNT_ASC to listOf("Telfs", "Hall in Tirol", "Innsbruck", "Seefeld"),
            SortOption.TEMPERATURE_DESC to listOf("Telfs", "Hall in Tirol", "Innsbruck", "Seefeld"),
            SortOption.TEMPERATURE_ASC to listOf("Seefeld", "Innsbruck", "Hall in Tirol", "Telfs"),
            SortOption.NAME_ASC to listOf("Hall in Tirol", "Innsbruck", "Seefeld", "Telfs"),
            SortOption.NAME_DESC to listOf("Telfs", "Seefeld", "Innsbruck", "Hall in Tirol"),
            SortOption.DISTANCE to listOf("Innsbruck", "Hall in Tirol", "Seefeld", "Telfs"),
        )
        for ((option, names) in expected) {
            // option.name is the assertion message, so a failure names the sort option that broke.
            assertEquals(option.name, names, names(base.copy(sortOption = option)))
        }
    }

    @Test
    fun distanceKeepsTheStaticSearchOrderEvenWithAGpsFix() {
        // Searched from Telfs, the stand-in answers nearest to Telfs first; sorting by distance
        // from the GPS fix at Innsbruck would reverse it.
        storeSettings(
            base.copy(
                locationMode = LocationMode.STATIC,
                staticLocation = GeoPoint(47.307, 11.072),
                searchRadius = 40,
                sortOption = SortOption.DISTANCE,
            )
        )
        val viewModel = MainViewModel(app)
        // The GPS fix is fed even in static mode, so the expected order shows that the fix neither
        // re-sorts the list nor moves the search.
        viewModel.updateGpsLocation(innsbruck)
        awaitTrue { viewModel.snowLocations.value.isNotEmpty() && !viewModel.isLoading.value }
        assertEquals(
            listOf("Telfs", "Seefeld", "Innsbruck", "Hall in Tirol"),
            viewModel.snowLocations.value.map { it.name },
        )
    }

    @Test
    fun staticModeWithoutALocationFetchesNothing() {
        storeSettings(base.copy(locationMode = LocationMode.STATIC))
        val viewModel = MainViewModel(app)
        // Both refresh paths are tried, and with no static location stored, neither may fetch, so
        // lastRefreshTime stays null after settle.
        viewModel.refreshData()
        viewModel.clearAndRefresh()
        settle()
        assertNull(viewModel.lastRefreshTime.value)
        assertTrue(viewModel.snowLocations.value.isEmpty())
    }

    @Test
    fun clearAndRefreshEmptiesTheListBeforeFetching() {
        val viewModel = loaded(base)
        viewModel.clearAndRefresh()
        // These are checked before awaitTrue runs the looper, so clearAndRefresh must empty the
        // list and reset lastRefreshTime straight away.
        assertTrue(viewModel.snowLocations.value.isEmpty())
        assertNull(viewModel.lastRefreshTime.value)
        awaitTrue { viewModel.snowLocations.value.size == 4 && !viewModel.isLoading.value }
    }

    @Test
    fun refreshDataDoesNothingInGpsMode() {
        val viewModel = loaded(base)
        // Settling before capturing the time lets any queued refresh finish, so a later change
        // could only come from refreshData.
        settle()
        val refreshed = viewModel.lastRefreshTime.value
        viewModel.refreshData()
        settle()
        assertEquals(refreshed, viewModel.lastRefreshTime.value)
    }

    @Test
    fun aBlankApiKeyStartsNoRefreshFromASettingsChange() {
        val viewModel = loaded(base)
        storeSettings(base.copy(apiKey = ""))
        // The test first waits until the blank key is stored, then settle gives the view model
        // time to react to the change.
        awaitTrue { storedSettings().apiKey.isEmpty() }
        settle()
        // A refresh with no key would have been refused and emptied the list.
        assertEquals(4, viewModel.snowLocations.value.size)
    }
}
