/*
 * Shows a screen for choosing the STATIC location on an embedded osmdroid MapView. The map is
 * built once inside remember and centred on the stored static location, or else on the last GPS
 * fix. A MapEventsOverlay turns each confirmed single tap into both the Compose state picked and a
 * marker position. Confirm writes the point through SettingsViewModel.updateStaticLocation and
 * then navigates back. While nothing is picked, the button stays disabled. A DisposableEffect
 * detaches the map once the screen leaves composition.
 */
package inhale.rip.snowtime.ui.screens

import android.location.Location
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import inhale.rip.snowtime.R
import inhale.rip.snowtime.ui.theme.spacing
import inhale.rip.snowtime.viewmodel.SettingsViewModel
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * Zoom level applied to the map before it is centred.
 */
private const val REGION_ZOOM = 10.0

// Map for the STATIC mode's location: a tap marks a point, confirm stores it and goes back.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapPickerScreen(viewModel: SettingsViewModel, lastFix: Location?, onNavigateBack: () -> Unit) {
  val context = LocalContext.current
  var picked by remember { mutableStateOf<GeoPoint?>(null) }
  val mapView = remember {
    // osmdroid sends this value as the user agent on tile requests, so it is set before the
    // MapView is created.
    Configuration.getInstance().userAgentValue = context.packageName
    MapView(context).apply {
      // A single marker is reused for every tap; it is added to the overlays only on the first tap
      // and only moved after that.
      val marker = Marker(this)
      // If there is neither a stored static location nor a fix, no centre is set and the map keeps
      // its default position.
      controller.setZoom(REGION_ZOOM)
      (viewModel.settings.value.staticLocation
        ?: lastFix?.let { GeoPoint(it.latitude, it.longitude) })?.let { controller.setCenter(it) }
      overlays.add(MapEventsOverlay(object : MapEventsReceiver {
        // Runs only after osmdroid has ruled out a double tap, which is why the picker test idles
        // the looper before checking. Writing picked from this view callback recomposes the
        // screen, which shows the coordinates and enables the button.
        override fun singleTapConfirmedHelper(point: GeoPoint): Boolean {
          picked = point
          marker.position = point
          // This guard keeps repeated taps from stacking duplicate copies of the same marker
          // overlay.
          if (marker !in overlays) overlays.add(marker)
          // invalidate redraws the view so the marker appears at its new position at once.
          invalidate()
          return true
        }

        // Long presses are not consumed and select nothing.
        override fun longPressHelper(point: GeoPoint) = false
      }))
    }
  }
  // Keyed on the remembered instance, so onDetach runs once, when the picker leaves composition.
  DisposableEffect(mapView) { onDispose { mapView.onDetach() } }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text(stringResource(id = R.string.select_location_on_map)) },
        navigationIcon = {
          IconButton(onClick = onNavigateBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(id = R.string.navigate_back))
          }
        },
      )
    },
  ) { padding ->
    Column(modifier = Modifier.padding(padding).fillMaxSize()) {
      // The factory returns the remembered instance, so recomposition never builds a second map;
      // weight(1f) gives the map all the height above the controls.
      AndroidView(factory = { mapView }, modifier = Modifier.weight(1f).fillMaxWidth())
      Column(modifier = Modifier.padding(MaterialTheme.spacing.medium)) {
        // Six decimals, for example 47.2692 shows as "47.269200".
        picked?.let {
          Text(
            "${stringResource(id = R.string.selected_location)}: %.6f, %.6f"
              .format(it.latitude, it.longitude),
          )
        }
        // onClick still guards with let even though the button is disabled while picked is null.
        Button(
          onClick = {
            picked?.let { viewModel.updateStaticLocation(it) }
            onNavigateBack()
          },
          enabled = picked != null,
          modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(id = R.string.confirm_location)) }
      }
    }
  }
}
