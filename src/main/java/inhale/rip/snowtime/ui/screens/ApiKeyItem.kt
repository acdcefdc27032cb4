/*
 * Wraps the API key field in a settings card with a key icon and title. The card's content lambda
 * runs with a ColumnScope receiver, which is passed on as this so the field can align its button.
 */
package inhale.rip.snowtime.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import inhale.rip.snowtime.R
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.viewmodel.SettingsViewModel

class ApiKeyItem(
  private val settingsState: State<Settings>,
  private val viewModel: SettingsViewModel,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    SettingsCard(
      stringResource(id = R.string.api_key),
      Icons.Default.Key,
      { ApiKeyFieldContent(settingsState, viewModel)(this) },
    )
  }
}
