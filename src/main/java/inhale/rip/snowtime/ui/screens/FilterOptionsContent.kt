/*
 * Feeds the current settings into the filter controls and routes each of the four change callbacks
 * to its view model update. They are passed by position, so their order must match FilterOptions'
 * parameters.
 */
package inhale.rip.snowtime.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.viewmodel.SettingsViewModel

class FilterOptionsContent(
  private val settingsState: State<Settings>,
  private val viewModel: SettingsViewModel,
) {
  @Composable
  operator fun invoke(settingsCard: ColumnScope) {
    FilterOptions(
      settingsState.value,
      { viewModel.updateShowLastHour(it) },
      { viewModel.updateShowLastThreeHours(it) },
      { viewModel.updateMinSnowAmount(it) },
      { viewModel.updateMaxTemperature(it) },
    )
  }
}
