/*
 * Shows the search radius slider in a settings card with a search icon and the search radius
 * title. It builds a SearchRadiusContent on each composition and hands it the card's ColumnScope
 * receiver.
 */
package inhale.rip.snowtime.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import inhale.rip.snowtime.R
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.viewmodel.SettingsViewModel

class SearchRadiusItem(
  private val settingsState: State<Settings>,
  private val viewModel: SettingsViewModel,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    SettingsCard(
      stringResource(id = R.string.search_radius),
      Icons.Default.Search,
      { SearchRadiusContent(settingsState, viewModel)(this) },
    )
  }
}
