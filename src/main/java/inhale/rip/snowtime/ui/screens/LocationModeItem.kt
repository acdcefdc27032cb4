/*
 * Places the location mode controls in a settings card with a location icon. Spacing, the map
 * callback, the settings state and the view model pass unchanged into a LocationModeContent
 * created on each composition, which is invoked with the card's ColumnScope receiver.
 */
package inhale.rip.snowtime.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import inhale.rip.snowtime.R
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.ui.theme.Spacing
import inhale.rip.snowtime.viewmodel.SettingsViewModel

class LocationModeItem(
  private val spacing: Spacing,
  private val onOpenMap: () -> Unit,
  private val settingsState: State<Settings>,
  private val viewModel: SettingsViewModel,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    SettingsCard(
      stringResource(id = R.string.location_mode),
      Icons.Default.LocationOn,
      { LocationModeContent(spacing, onOpenMap, settingsState, viewModel)(this) },
    )
  }
}
