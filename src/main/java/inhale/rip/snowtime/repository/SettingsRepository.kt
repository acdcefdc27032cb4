/*
 * Stores the app's Settings in the shared preferences DataStore and exposes them as a flow. On
 * read, each stored key is mapped to a Settings field, and any key that is missing gets a default.
 * On write, one Settings object overwrites every key in a single edit, and the coordinates and
 * temperature maximum are removed when they are null. Collectors of settings receive a new value
 * after each completed updateSettings.
 */
package inhale.rip.snowtime.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import inhale.rip.snowtime.data.LocationMode
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.data.SortOption
import inhale.rip.snowtime.data.TimeRange
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import org.osmdroid.util.GeoPoint
import java.io.IOException

/**
 * One preferences file for the whole app, so every SettingsRepository reads and writes the same
 * settings.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {
    
    // These strings are the names saved on disk, so renaming one leaves existing values unread and
    // they fall back to their defaults.
    private object PreferencesKeys {
        val LOCATION_MODE = stringPreferencesKey("location_mode")
        val SEARCH_RADIUS = intPreferencesKey("search_radius")
        val STATIC_LOCATION_LAT = doublePreferencesKey("static_location_lat")
        val STATIC_LOCATION_LON = doublePreferencesKey("static_location_lon")
        val TIME_RANGE = stringPreferencesKey("time_range")
        val API_KEY = stringPreferencesKey("api_key")
        val SHOW_LAST_HOUR = booleanPreferencesKey("show_last_hour")
        val SHOW_LAST_THREE_HOURS = booleanPreferencesKey("show_last_three_hours")
        val MIN_SNOW_AMOUNT = doublePreferencesKey("min_snow_amount")
        val MAX_TEMPERATURE = doublePreferencesKey("max_temperature")
        val SORT_OPTION = stringPreferencesKey("sort_option")
    }
    
    // Each collector reads through the DataStore. An IOException during the read becomes empty
    // preferences, so every field takes its default instead of the flow failing.
    val settings: Flow<Settings> = context.dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                // Exceptions other than IOException go on to the collector unchanged.
                throw exception
            }
        }
        .map { preferences ->
            val locationMode = LocationMode.valueOf(
                preferences[PreferencesKeys.LOCATION_MODE] ?: "GPS"
            )
            val searchRadius = preferences[PreferencesKeys.SEARCH_RADIUS] ?: 10
            // A location is built only when both coordinates are stored, so a lone latitude or
            // longitude gives null and the 0.0 fallbacks below are never used.
            val staticLocation = if (preferences.contains(PreferencesKeys.STATIC_LOCATION_LAT) && 
                preferences.contains(PreferencesKeys.STATIC_LOCATION_LON)) {
                GeoPoint(
                    preferences[PreferencesKeys.STATIC_LOCATION_LAT] ?: 0.0,
                    preferences[PreferencesKeys.STATIC_LOCATION_LON] ?: 0.0
                )
            } else null
            val timeRange = TimeRange.valueOf(
                preferences[PreferencesKeys.TIME_RANGE] ?: "HOURS_3"
            )
            // With no key saved, an empty string is passed on to Settings.
            val apiKey = preferences[PreferencesKeys.API_KEY] ?: ""
            val showLastHour = preferences[PreferencesKeys.SHOW_LAST_HOUR] ?: true
            val showLastThreeHours = preferences[PreferencesKeys.SHOW_LAST_THREE_HOURS] ?: true
            val minSnowAmount = preferences[PreferencesKeys.MIN_SNOW_AMOUNT] ?: 0.0
            // This value has no default, so a missing key reads as null; updateSettings produces
            // that state by removing the key.
            val maxTemperature = preferences[PreferencesKeys.MAX_TEMPERATURE]
            // A stored name that is not a SortOption constant makes valueOf throw
            // IllegalArgumentException, which is caught here and replaced by SNOW_AMOUNT_DESC.
            val sortOption = try {
                SortOption.valueOf(preferences[PreferencesKeys.SORT_OPTION] ?: "SNOW_AMOUNT_DESC")
            } catch (e: IllegalArgumentException) {
                SortOption.SNOW_AMOUNT_DESC // fallback to default
            }
            
            Settings(
                locationMode = locationMode,
                searchRadius = searchRadius,
                staticLocation = staticLocation,
                timeRange = timeRange,
                apiKey = apiKey,
                showLastHour = showLastHour,
                showLastThreeHours = showLastThreeHours,
                minSnowAmount = minSnowAmount,
                maxTemperature = maxTemperature,
                sortOption = sortOption
            )
        }
    
    // All keys are written inside one edit transaction, which suspends until the change is saved,
    // so collectors never see half of an update.
    suspend fun updateSettings(settings: Settings) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.LOCATION_MODE] = settings.locationMode.name
            preferences[PreferencesKeys.SEARCH_RADIUS] = settings.searchRadius
            // A null location removes the stored coordinates, so none is read back next time.
            settings.staticLocation?.let { location ->
                preferences[PreferencesKeys.STATIC_LOCATION_LAT] = location.latitude
                preferences[PreferencesKeys.STATIC_LOCATION_LON] = location.longitude
            } ?: run {
                // The -= operator deletes the key rather than storing a value, which makes the
                // next read see no location.
                preferences -= PreferencesKeys.STATIC_LOCATION_LAT
                preferences -= PreferencesKeys.STATIC_LOCATION_LON
            }
            preferences[PreferencesKeys.TIME_RANGE] = settings.timeRange.name
            preferences[PreferencesKeys.API_KEY] = settings.apiKey
            preferences[PreferencesKeys.SHOW_LAST_HOUR] = settings.showLastHour
            preferences[PreferencesKeys.SHOW_LAST_THREE_HOURS] = settings.showLastThreeHours
            // The value is stored as given; this method does no range check on it or on
            // searchRadius.
            preferences[PreferencesKeys.MIN_SNOW_AMOUNT] = settings.minSnowAmount
            // Like the location, a null maximum removes the stored one, switching the filter off.
            settings.maxTemperature?.let { preferences[PreferencesKeys.MAX_TEMPERATURE] = it }
                ?: preferences.remove(PreferencesKeys.MAX_TEMPERATURE)
            // The enum is stored by its name, so it reads back through valueOf only while that
            // constant keeps the same name.
            preferences[PreferencesKeys.SORT_OPTION] = settings.sortOption.name
        }
    }
}
