/*
 * Renders the API key editor for settings. The single-line field always shows the key held in the
 * shared settings state and sends each edit to the view model, so typed text appears only once
 * that state changes. A button below it opens the key page in a browser.
 */
package inhale.rip.snowtime.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import inhale.rip.snowtime.R
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.viewmodel.SettingsViewModel

/** The weather service's page where an account's API keys are made. */
private const val API_KEY_PAGE = "https://home.openweathermap.org/api_keys"

class ApiKeyFieldContent(
  private val settingsState: State<Settings>,
  private val viewModel: SettingsViewModel,
) {
  @Composable
  operator fun invoke(settingsCard: ColumnScope) {
    OutlinedTextField(
      value = settingsState.value.apiKey,
      onValueChange = { viewModel.updateApiKey(it) },
      modifier = Modifier.fillMaxWidth(),
      enabled = true,
      label = { Text(stringResource(id = R.string.api_key)) },
      singleLine = true,
    )
    // This is read during composition because onClick is not a composable context, so the handler
    // can't be looked up inside it.
    val uriHandler = LocalUriHandler.current
    TextButton(
      onClick = { uriHandler.openUri(API_KEY_PAGE) },
      modifier = with(settingsCard) { Modifier.align(Alignment.End) },
      content = { Text(stringResource(id = R.string.get_api_key)) },
    )
  }
}
