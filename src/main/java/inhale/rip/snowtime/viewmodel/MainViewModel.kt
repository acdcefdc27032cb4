/*
 * Holds the snow-report screen state as read-only StateFlows and refreshes it from the weather
 * repository when settings change, when a GPS fix arrives or when the UI asks. Settings come from
 * SettingsRepository. In STATIC mode the stored center is used, and in GPS mode the last fix
 * pushed through updateGpsLocation. Both refresh paths collect the repository flow, drop stations
 * that fail the snow-window, minimum-amount and temperature checks, sort the rest by the chosen
 * option and publish them. isLoading brackets each refresh, and lastRefreshTime is stamped once
 * the repository flow finishes without throwing.
 */
package inhale.rip.snowtime.viewmodel

import android.app.Application
import android.location.Location
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import inhale.rip.snowtime.data.LocationMode
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.data.SortOption
import inhale.rip.snowtime.data.WeatherData
import inhale.rip.snowtime.repository.SettingsRepository
import inhale.rip.snowtime.repository.WeatherRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint

private const val TAG = "MainViewModel"

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = SettingsRepository(application)
    private val weatherRepository = WeatherRepository()
    
    /**
     * Latest filtered and sorted stations; each repository emission replaces the whole list rather
     * than adding to it.
     */
    private val _snowLocations = MutableStateFlow<List<WeatherData>>(emptyList())
    val snowLocations: StateFlow<List<WeatherData>> = _snowLocations.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    /**
     * Epoch milliseconds of the last refresh whose repository flow completed; null before the
     * first one and right after clearAndRefresh.
     */
    private val _lastRefreshTime = MutableStateFlow<Long?>(null)
    val lastRefreshTime: StateFlow<Long?> = _lastRefreshTime.asStateFlow()
    
    /**
     * Last GPS fix from updateGpsLocation, kept even in STATIC mode so a later switch to GPS can
     * refresh at once; null until the first fix.
     */
    private val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation: StateFlow<Location?> = _currentLocation.asStateFlow()
    
    init {
        // Listen for settings changes and refresh data when they change
        viewModelScope.launch {
            // Settings with a blank API key are skipped. Because the refresh calls suspend inside
            // collect, the next settings value is handled only after the current refresh returns.
            // In GPS mode nothing is fetched until a fix has been stored.
            settingsRepository.settings
                .filter { it.apiKey.isNotBlank() }
                .collect { settings ->
                    when (settings.locationMode) {
                        LocationMode.STATIC -> {
                            if (settings.staticLocation != null) {
                                refreshSnowLocations(settings)
                            }
                        }
                        LocationMode.GPS -> {
                            _currentLocation.value?.let { location ->
                                refreshSnowLocationsFromGps(settings, location)
                            }
                        }
                    }
                }
        }
    }
    
    /**
     * Stores the fix first so the settings collector can reuse it, then refreshes only if GPS mode
     * is current; firstOrNull reads a single settings value instead of staying subscribed.
     */
    fun updateGpsLocation(location: Location) {
        _currentLocation.value = location
        viewModelScope.launch {
            val settings = settingsRepository.settings.firstOrNull()
            if (settings?.locationMode == LocationMode.GPS) {
                refreshSnowLocationsFromGps(settings, location)
            }
        }
    }
    
    /**
     * Centers the search on the given fix, filters each emitted batch, sorts it by distance or the
     * chosen option and publishes it.
     */
    private suspend fun refreshSnowLocationsFromGps(settings: Settings, location: Location) {
        _isLoading.value = true
        try {
            val geoPoint = GeoPoint(location.latitude, location.longitude)
            weatherRepository.getSnowLocations(
                center = geoPoint,
                radiusKm = settings.searchRadius,
                timeRange = settings.timeRange,
                apiKey = settings.apiKey
            ).collect { locations ->
                val filteredLocations = locations.filter { weatherData: WeatherData ->
                    // First check if we have any valid snow data
                    val hasSnowData = when {
                        // When both windows are shown, either reading is enough. With neither
                        // shown, the else branch rejects every station, so the published list is
                        // empty.
                        settings.showLastHour && settings.showLastThreeHours -> {
                            weatherData.snow?.lastHour != null || weatherData.snow?.lastThreeHours != null
                        }
                        settings.showLastHour -> {
                            weatherData.snow?.lastHour != null
                        }
                        settings.showLastThreeHours -> {
                            weatherData.snow?.lastThreeHours != null
                        }
                        else -> false
                    }
                    
                    // Then check if the snow amount meets the minimum threshold in the appropriate time period
                    val hasSufficientRecentSnow = when {
                        // The one-hour reading takes precedence when shown and present; the
                        // three-hour reading is used only otherwise. Example: minSnowAmount 1.0,
                        // both windows shown, lastHour 0.5 and lastThreeHours 2.0 gives 0.5 < 1.0,
                        // so the station is dropped even though the three-hour total passes.
                        settings.showLastHour && weatherData.snow?.lastHour != null -> {
                            weatherData.snow.lastHour >= settings.minSnowAmount
                        }
                        settings.showLastThreeHours && weatherData.snow?.lastThreeHours != null -> {
                            weatherData.snow.lastThreeHours >= settings.minSnowAmount
                        }
                        else -> false
                    }
                    
                    // A null maxTemperature means no limit; otherwise the bound is inclusive, so a
                    // temp equal to maxTemp is kept.
                    val isTempValid = settings.maxTemperature?.let { maxTemp ->
                        weatherData.main.temp <= maxTemp
                    } ?: true
                    
                    hasSnowData && hasSufficientRecentSnow && isTempValid
                }
                // Passing the fix lets DISTANCE sorting measure from the user's position.
                _snowLocations.value = sortLocations(filteredLocations, settings, location)
            }
            // Set only once the repository flow completes, not on each emission.
            _lastRefreshTime.value = System.currentTimeMillis()
        } catch (e: Exception) {
            // Any exception from fetching or filtering is logged and swallowed, so the previously
            // published list stays; finally then clears isLoading.
            Log.e(TAG, "Error fetching snow locations", e)
        } finally {
            _isLoading.value = false
        }
    }
    
    /**
     * Same fetch, filter and publish steps as the GPS path, centered on the stored static
     * location; every caller checks staticLocation for null first, which the non-null assertion
     * depends on.
     */
    private suspend fun refreshSnowLocations(settings: Settings) {
        _isLoading.value = true
        try {
            weatherRepository.getSnowLocations(
                center = settings.staticLocation!!,
                radiusKm = settings.searchRadius,
                timeRange = settings.timeRange,
                apiKey = settings.apiKey
            ).collect { locations ->
                val filteredLocations = locations.filter { weatherData: WeatherData ->
                    // First check if we have any valid snow data
                    val hasSnowData = when {
                        settings.showLastHour && settings.showLastThreeHours -> {
                            weatherData.snow?.lastHour != null || weatherData.snow?.lastThreeHours != null
                        }
                        settings.showLastHour -> {
                            weatherData.snow?.lastHour != null
                        }
                        settings.showLastThreeHours -> {
                            weatherData.snow?.lastThreeHours != null
                        }
                        else -> false
                    }
                    
                    // Then check if the snow amount meets the minimum threshold in the appropriate time period
                    val hasSufficientRecentSnow = when {
                        settings.showLastHour && weatherData.snow?.lastHour != null -> {
                            weatherData.snow.lastHour >= settings.minSnowAmount
                        }
                        settings.showLastThreeHours && weatherData.snow?.lastThreeHours != null -> {
                            weatherData.snow.lastThreeHours >= settings.minSnowAmount
                        }
                        else -> false
                    }
                    
                    val isTempValid = settings.maxTemperature?.let { maxTemp ->
                        weatherData.main.temp <= maxTemp
                    } ?: true
                    
                    hasSnowData && hasSufficientRecentSnow && isTempValid
                }
                // No location is passed, so DISTANCE sorting keeps the repository order.
                _snowLocations.value = sortLocations(filteredLocations, settings)
            }
            // As in the GPS path, a failed fetch keeps the previous refresh time.
            _lastRefreshTime.value = System.currentTimeMillis()
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching snow locations", e)
        } finally {
            _isLoading.value = false
        }
    }
    
    /**
     * Manual refresh that acts only in STATIC mode with a stored location; in GPS mode it returns
     * without fetching. Unlike the settings collector, it does not check for a blank API key.
     */
    fun refreshData() {
        viewModelScope.launch {
            val currentSettings = settingsRepository.settings.firstOrNull() ?: return@launch
            if (currentSettings.locationMode != LocationMode.STATIC || currentSettings.staticLocation == null) {
                return@launch
            }
            
            refreshSnowLocations(currentSettings)
        }
    }
    
    /**
     * Returns a new sorted list for settings.sortOption; location defaults to null, which the
     * DISTANCE case treats as no sort.
     */
    private fun sortLocations(
        locations: List<WeatherData>,
        settings: Settings,
        location: Location? = null
    ): List<WeatherData> {
        return when (settings.sortOption) {
            // Snow sorting compares hourly rates: the larger of lastHour and a third of
            // lastThreeHours, with missing readings counted as 0. Example: lastHour 0.4 and
            // lastThreeHours 1.5 give max(0.4, 0.5) = 0.5.
            SortOption.SNOW_AMOUNT_DESC -> locations.sortedByDescending { weatherData ->
                maxOf(
                    weatherData.snow?.lastHour ?: 0.0,
                    (weatherData.snow?.lastThreeHours ?: 0.0) / 3  // Normalize 3-hour to hourly rate
                )
            }
            SortOption.SNOW_AMOUNT_ASC -> locations.sortedBy { weatherData ->
                maxOf(
                    weatherData.snow?.lastHour ?: 0.0,
                    (weatherData.snow?.lastThreeHours ?: 0.0) / 3  // Normalize 3-hour to hourly rate
                )
            }
            SortOption.TEMPERATURE_DESC -> locations.sortedByDescending { it.main.temp }
            SortOption.TEMPERATURE_ASC -> locations.sortedBy { it.main.temp }
            SortOption.NAME_ASC -> locations.sortedBy { it.name }
            SortOption.NAME_DESC -> locations.sortedByDescending { it.name }
            // Location.distanceBetween writes the distance in metres into results[0], which
            // becomes the sort key.
            SortOption.DISTANCE -> location?.let { userLocation ->
                locations.sortedBy { weatherData ->
                    val results = FloatArray(1)
                    Location.distanceBetween(
                        userLocation.latitude,
                        userLocation.longitude,
                        weatherData.coord.latitude,
                        weatherData.coord.longitude,
                        results
                    )
                    results[0]
                }
            } ?: locations // Don't sort if no location provided
        }
    }

    /**
     * Empties the list and clears the refresh time and loading flag before fetching, so the UI
     * shows a blank state until new results arrive. It then follows the same mode rules as the
     * settings collector, again without the API-key check.
     */
    fun clearAndRefresh() {
        viewModelScope.launch {
            // Clear current state first
            _snowLocations.value = emptyList()
            _lastRefreshTime.value = null
            _isLoading.value = false
            
            // Fetch new data
            val settings = settingsRepository.settings.firstOrNull()
            if (settings != null) {
                when (settings.locationMode) {
                    LocationMode.STATIC -> {
                        if (settings.staticLocation != null) {
                            refreshSnowLocations(settings)
                        }
                    }
                    LocationMode.GPS -> {
                        _currentLocation.value?.let { location: Location ->
                            refreshSnowLocationsFromGps(settings, location)
                        }
                    }
                }
            }
        }
    }
}
