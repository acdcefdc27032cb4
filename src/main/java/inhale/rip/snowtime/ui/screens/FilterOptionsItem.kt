/*
 * Shows the filter controls inside a settings card with the filters title and a filter-list icon.
 * A new FilterOptionsContent is built on each composition and receives the card's ColumnScope
 * receiver as this.
 */
package inhale.rip.snowtime.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import inhale.rip.snowtime.R
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.viewmodel.SettingsViewModel

class FilterOptionsItem(
  private val settingsState: State<Settings>,
  private val viewModel: SettingsViewModel,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    SettingsCard(
      stringResource(id = R.string.filters),
      Icons.Default.FilterList,
      { FilterOptionsContent(settingsState, viewModel)(this) },
    )
  }
}
