/*
 * Acts as the root composable, owning both navigation and location input. Both view models come
 * from viewModel(), and their flows are collected as Compose state. A permission request runs once
 * if the permission is missing. A second effect, keyed on permission and GPS mode, first pushes
 * the last known fix into MainViewModel and then every later update. The main screen drives
 * pull-to-refresh from the loading flag. Settings and the map picker share one SettingsViewModel,
 * so a point confirmed on the map lands in the same settings state that the settings screen shows.
 */
package inhale.rip.snowtime

import android.Manifest
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import inhale.rip.snowtime.data.LocationMode
import inhale.rip.snowtime.location.LocationProvider
import inhale.rip.snowtime.ui.screens.MapPickerScreen
import inhale.rip.snowtime.ui.screens.SettingsScreen
import inhale.rip.snowtime.viewmodel.MainViewModel
import inhale.rip.snowtime.viewmodel.SettingsViewModel
import kotlinx.coroutines.flow.catch

private const val TAG = "LocationApp"

/**
 * Both permissions are requested together. The result callback counts permission as granted if any
 * one of them is granted, so coarse-only access is enough to start GPS collection.
 */
private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * Back goes from MAP to SETTINGS and from SETTINGS to MAIN; MAIN has no back target inside the
 * app.
 */
private enum class Screen { MAIN, SETTINGS, MAP }

// The app's root: asks for location permission, feeds GPS fixes to the main view model and
// switches between the main list, the settings and the map picker.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationApp(locationProvider: LocationProvider) {
    val mainViewModel: MainViewModel = viewModel()
    val settingsViewModel: SettingsViewModel = viewModel()
    val snowLocations = mainViewModel.snowLocations.collectAsState()
    val isLoading = mainViewModel.isLoading.collectAsState()
    val settings = settingsViewModel.settings.collectAsState()
    // rememberSaveable keeps the current screen across activity recreation; the permission flag
    // below uses plain remember and is read from the provider again.
    var screen by rememberSaveable { mutableStateOf(Screen.MAIN) }

    // Seeded from the provider on first composition; after that, only the launcher's result
    // callback changes it.
    var hasPermission by remember { mutableStateOf(locationProvider.hasLocationPermission()) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results -> hasPermission = results.values.any { it } }
    // Keyed on Unit, so the request is made once when the composable enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(LOCATION_PERMISSIONS)
    }

    val gpsMode = settings.value.locationMode == LocationMode.GPS
    // Restarts when permission arrives or the mode changes; leaving GPS mode or the screen cancels
    // the collection, which unregisters the location listeners.
    LaunchedEffect(hasPermission, gpsMode) {
        // The last known fix is sent first so the list can load before a fresh fix arrives; a null
        // last fix is skipped.
        if (hasPermission && gpsMode) {
            locationProvider.getLastKnownLocation()?.let { mainViewModel.updateGpsLocation(it) }
            // After an error, catch logs it and the flow completes. No more updates arrive until
            // hasPermission or gpsMode changes and the effect restarts.
            locationProvider.getLocationUpdates()
                .catch { Log.e(TAG, "Location updates stopped", it) }
                .collect { mainViewModel.updateGpsLocation(it) }
        }
    }

    // Disabled on MAIN, so the system back press there falls through to the activity.
    BackHandler(enabled = screen != Screen.MAIN) {
        screen = if (screen == Screen.MAP) Screen.SETTINGS else Screen.MAIN
    }
    when (screen) {
        Screen.MAIN -> Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.app_name)) },
                    actions = {
                        IconButton(onClick = { screen = Screen.SETTINGS }) {
                            Icon(Icons.Default.Settings, stringResource(R.string.settings))
                        }
                    },
                )
            },
        ) { padding ->
            val pullRefreshState = rememberPullRefreshState(
                refreshing = isLoading.value,
                onRefresh = { mainViewModel.refreshData() },
            )
            // Applies the Scaffold padding so the content starts below the top bar.
            Box(modifier = Modifier.padding(padding)) {
                LocationAppContent(pullRefreshState, snowLocations, isLoading, settings, mainViewModel)
            }
        }
        Screen.SETTINGS -> SettingsScreen(
            viewModel = settingsViewModel,
            onNavigateBack = { screen = Screen.MAIN },
            onOpenMap = { screen = Screen.MAP },
        )
        // lastFix is read once from the view model's current location when this branch composes.
        // The picker uses it only to centre the map when no static location is stored.
        Screen.MAP -> MapPickerScreen(
            viewModel = settingsViewModel,
            lastFix = mainViewModel.currentLocation.value,
            onNavigateBack = { screen = Screen.SETTINGS },
        )
    }
}
