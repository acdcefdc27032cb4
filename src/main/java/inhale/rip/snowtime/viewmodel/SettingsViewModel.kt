/*
 * Exposes the stored settings to the UI as a StateFlow and turns UI edits into repository writes.
 * Reads come from SettingsRepository.settings through the settings StateFlow. Most setters go
 * through launchUpdate, which queues them on updateLock. Each queued setter then reads a fresh
 * snapshot with first(), copies it with one field changed and passes the whole object to
 * SettingsRepository.updateSettings. The public updateSettings skips that queue and writes a
 * caller-built Settings directly.
 */
package inhale.rip.snowtime.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import inhale.rip.snowtime.data.LocationMode
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.data.TimeRange
import inhale.rip.snowtime.repository.SettingsRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.osmdroid.util.GeoPoint

private const val TAG = "SettingsViewModel"

/**
 * Each update copies the stored settings, changes one field and writes the whole Settings back
 * through the repository.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = SettingsRepository(application)
    
    /**
     * The repository flow is collected only while the UI subscribes, and collection stops 5000 ms
     * after the last subscriber leaves. Until the repository emits, collectors see a default
     * Settings().
     */
    val settings: StateFlow<Settings> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Settings())

    /**
     * All setters that use launchUpdate share this one lock, so their read-copy-write blocks run
     * one after another.
     */
    private val updateLock = Mutex()

    /** Runs one read-change-write at a time, so quick updates don't overwrite each other. */
    private fun launchUpdate(update: suspend () -> Unit) =
        viewModelScope.launch { updateLock.withLock { update() } }

    /**
     * Returns at once; the write runs later on viewModelScope and is cancelled if the ViewModel is
     * cleared first.
     */
    fun updateLocationMode(mode: LocationMode) {
        launchUpdate {
            // Reads the stored settings rather than the cached snapshot, so every field except
            // locationMode is written back as stored.
            val currentSettings = settingsRepository.settings.first()
            // copy keeps every other field of the fresh snapshot, so edits already written by
            // earlier queued updates survive.
            val newSettings = currentSettings.copy(locationMode = mode)
            Log.i(TAG, "Location mode updated to: $mode")
            settingsRepository.updateSettings(newSettings)
        }
    }

    fun updateSearchRadius(radius: Int) {
        launchUpdate {
            val currentSettings = settingsRepository.settings.first()
            val newSettings = currentSettings.copy(searchRadius = radius)
            // The log labels the value as km, but the radius is stored exactly as passed, without
            // conversion or range checks.
            Log.i(TAG, "Search radius updated to: $radius km")
            settingsRepository.updateSettings(newSettings)
        }
    }

    fun updateStaticLocation(location: GeoPoint) {
        launchUpdate {
            val currentSettings = settingsRepository.settings.first()
            val newSettings = currentSettings.copy(staticLocation = location)
            Log.i(TAG, "Static location updated to: ${location.latitude}, ${location.longitude}")
            settingsRepository.updateSettings(newSettings)
        }
    }

    fun updateTimeRange(timeRange: TimeRange) {
        launchUpdate {
            val currentSettings = settingsRepository.settings.first()
            val newSettings = currentSettings.copy(timeRange = timeRange)
            Log.i(TAG, "Time range updated to: $timeRange")
            settingsRepository.updateSettings(newSettings)
        }
    }

    fun updateApiKey(key: String) {
        launchUpdate {
            val currentSettings = settingsRepository.settings.first()
            val newSettings = currentSettings.copy(apiKey = key)
            // Only the fact of the change is logged; the key itself never reaches the log.
            Log.i(TAG, "API key updated")
            settingsRepository.updateSettings(newSettings)
        }
    }

    /**
     * This setter and the three after it write without logging.
     */
    fun updateShowLastHour(show: Boolean) {
        launchUpdate {
            val currentSettings = settingsRepository.settings.first()
            val newSettings = currentSettings.copy(showLastHour = show)
            settingsRepository.updateSettings(newSettings)
        }
    }

    fun updateShowLastThreeHours(show: Boolean) {
        launchUpdate {
            val currentSettings = settingsRepository.settings.first()
            val newSettings = currentSettings.copy(showLastThreeHours = show)
            settingsRepository.updateSettings(newSettings)
        }
    }

    fun updateMinSnowAmount(amount: Double) {
        launchUpdate {
            val currentSettings = settingsRepository.settings.first()
            val newSettings = currentSettings.copy(minSnowAmount = amount)
            settingsRepository.updateSettings(newSettings)
        }
    }

    /**
     * A null argument is passed through and stored as null in maxTemperature.
     */
    fun updateMaxTemperature(temp: Double?) {
        launchUpdate {
            val currentSettings = settingsRepository.settings.first()
            val newSettings = currentSettings.copy(maxTemperature = temp)
            settingsRepository.updateSettings(newSettings)
        }
    }

    /**
     * Replaces every field with the caller's object. It runs outside updateLock, so it is not
     * ordered against writes queued through launchUpdate.
     */
    fun updateSettings(newSettings: Settings) {
        viewModelScope.launch {
            settingsRepository.updateSettings(newSettings)
        }
    }
}
