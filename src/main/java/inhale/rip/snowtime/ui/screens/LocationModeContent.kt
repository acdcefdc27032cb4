/*
 * Lets the user choose the location mode. Only in static mode does it add a button that hands off
 * to the map through onOpenMap, plus the saved coordinates when they exist. Changing the mode
 * through the chips updates the settings state, which recomposes this content and shows or hides
 * the static controls.
 */
package inhale.rip.snowtime.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import inhale.rip.snowtime.R
import inhale.rip.snowtime.data.LocationMode
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.ui.theme.Spacing
import inhale.rip.snowtime.viewmodel.SettingsViewModel

class LocationModeContent(
  private val spacing: Spacing,
  private val onOpenMap: () -> Unit,
  private val settingsState: State<Settings>,
  private val viewModel: SettingsViewModel,
) {
  @Composable
  operator fun invoke(settingsCard: ColumnScope) {
    LocationModeChips(
      settingsState.value.locationMode,
      { viewModel.updateLocationMode(it) },
    )
    if (settingsState.value.locationMode == LocationMode.STATIC) {
      Spacer(Modifier.height(spacing.small))
      Button(
        onClick = onOpenMap,
        modifier = Modifier.fillMaxWidth(),
        content = { Text(stringResource(id = R.string.select_location)) },
      )
      // Before a static location has been saved, only the button appears.
      if (settingsState.value.staticLocation != null) {
        Text(
          text = stringResource(
              id = R.string.selected_coordinates,
              "%.6f".format(settingsState.value.staticLocation?.latitude ?: 0.0),
              "%.6f".format(settingsState.value.staticLocation?.longitude ?: 0.0),
          ),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    }
  }
}
