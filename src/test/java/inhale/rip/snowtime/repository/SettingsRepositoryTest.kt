/*
 * Checks how preferences in the app's DataStore map to Settings. Tests write keys directly and
 * read them back through storedSettings. Missing keys must give the Settings() defaults, and an
 * unknown sort_option name must give SNOW_AMOUNT_DESC. A static location must appear only once
 * both coordinates are stored, and a null maximum temperature passed to updateSettings must leave
 * no stored value.
 */
package inhale.rip.snowtime.repository

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import inhale.rip.snowtime.app
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.data.SortOption
import inhale.rip.snowtime.storeSettings
import inhale.rip.snowtime.storedSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint

@RunWith(AndroidJUnit4::class)
class SettingsRepositoryTest {
    /**
     * Clearing every key first means each test sees only its own writes.
     */
    @Before
    fun clear() = runBlocking<Unit> { app.dataStore.edit { it.clear() } }

    @Test
    fun nothingStoredReadsAsTheDefaults() = assertEquals(Settings(), storedSettings())

    @Test
    fun anUnknownSortNameFallsBackToSnowAmountDescending() {
        runBlocking<Unit> { app.dataStore.edit { it[stringPreferencesKey("sort_option")] = "WIND" } }
        assertEquals(SortOption.SNOW_AMOUNT_DESC, storedSettings().sortOption)
    }

    @Test
    fun theStaticLocationNeedsBothCoordinates() {
        // With only the latitude stored, staticLocation stays null rather than pairing 47.0 with
        // some default longitude.
        runBlocking<Unit> { app.dataStore.edit { it[doublePreferencesKey("static_location_lat")] = 47.0 } }
        assertNull(storedSettings().staticLocation)
        runBlocking<Unit> { app.dataStore.edit { it[doublePreferencesKey("static_location_lon")] = 11.0 } }
        assertEquals(GeoPoint(47.0, 11.0), storedSettings().staticLocation)
    }

    @Test
    fun aNullMaximumTemperatureClearsTheStoredOne() {
        storeSettings(Settings(maxTemperature = -3.0))
        assertEquals(-3.0, storedSettings().maxTemperature)
        runBlocking { SettingsRepository(app).updateSettings(storedSettings().copy(maxTemperature = null)) }
        assertNull(storedSettings().maxTemperature)
    }
}
