/*
 * Binds the search radius slider to the stored radius and sends each change to the view model, so
 * the slider moves only as the settings state updates.
 */
package inhale.rip.snowtime.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.viewmodel.SettingsViewModel

class SearchRadiusContent(
  private val settingsState: State<Settings>,
  private val viewModel: SettingsViewModel,
) {
  @Composable
  operator fun invoke(settingsCard: ColumnScope) {
    SearchRadiusSlider(
      settingsState.value.searchRadius,
      { viewModel.updateSearchRadius(it) },
    )
  }
}
