/*
 * Builds the settings screen as a LazyColumn of four item builders, each of which returns a
 * content lambda that is then invoked with the item scope. Every builder receives the same
 * collected settings State and the view model. Controls read their current value from that state
 * and report changes through view-model updates. The composables defined here hold no state of
 * their own, so a control's shown value changes only after the view model emits new settings.
 */
package inhale.rip.snowtime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import inhale.rip.snowtime.R
import inhale.rip.snowtime.data.LocationMode
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.ui.theme.spacing
import inhale.rip.snowtime.viewmodel.SettingsViewModel
import kotlin.math.roundToInt

// The settings screen: one card per group of settings, each writing through the view model.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
  viewModel: SettingsViewModel,
  onNavigateBack: () -> Unit,
  onOpenMap: () -> Unit,
) {
  // settings is a StateFlow, since collectAsState is called without an initial value; each
  // emission recomposes the readers of this State.
  val settingsState = viewModel.settings.collectAsState()
  val spacing = MaterialTheme.spacing
  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text(stringResource(id = R.string.settings)) },
        navigationIcon = { SettingsBackButton(onNavigateBack)() },
      )
    },
  ) { padding ->
    LazyColumn(
      modifier = Modifier.padding(padding),
      contentPadding = PaddingValues(spacing.medium),
      verticalArrangement = Arrangement.spacedBy(spacing.medium),
    ) {
      // The item order sets the on-screen order. Because a LazyColumn composes only visible items,
      // tests scroll to the later cards before they look for them.
      item { LocationModeItem(spacing, onOpenMap, settingsState, viewModel)(this) }
      item { SearchRadiusItem(settingsState, viewModel)(this) }
      item { ApiKeyItem(settingsState, viewModel)(this) }
      item { FilterOptionsItem(settingsState, viewModel)(this) }
    }
  }
}

/**
 * Lays out one card with an icon, a title row and the given content, all in one column spaced by
 * spacing.small.
 */
@Composable
fun SettingsCard(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
  Card(modifier = Modifier.fillMaxWidth()) {
    Column(
      modifier = Modifier.padding(MaterialTheme.spacing.medium),
      verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
      ) {
        // The icon is marked decorative with a null description, since the title text sits right
        // beside it.
        Icon(icon, contentDescription = null)
        Text(title, style = MaterialTheme.typography.titleMedium)
      }
      content()
    }
  }
}

@Composable
fun LocationModeChips(selected: LocationMode, onSelected: (LocationMode) -> Unit) {
  Row(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small)) {
    // One chip per enum entry, in declaration order, each labelled with the enum name; the tests
    // find chips by texts such as "STATIC". Selection is by equality, so exactly one chip is
    // selected.
    LocationMode.entries.forEach { mode ->
      FilterChip(
        selected = mode == selected,
        onClick = { onSelected(mode) },
        label = { Text(mode.name) },
      )
    }
  }
}

@Composable
fun SearchRadiusSlider(radius: Int, onRadiusChange: (Int) -> Unit) {
  // Shows the value passed in, not the slider's drag position, so the label follows the stored
  // radius.
  Text("$radius km")
  // One stop per whole kilometre from 1 to 50.
  Slider(
    value = radius.toFloat(),
    onValueChange = { onRadiusChange(it.roundToInt()) },
    valueRange = 1f..50f,
    steps = 48,
  )
}

// Turning the temperature filter off passes null; on starts it at 0 °C.
@Composable
fun FilterOptions(
  settings: Settings,
  onShowLastHourChange: (Boolean) -> Unit,
  onShowLastThreeHoursChange: (Boolean) -> Unit,
  onMinSnowAmountChange: (Double) -> Unit,
  onMaxTemperatureChange: (Double?) -> Unit,
) {
  LabeledSwitch(stringResource(id = R.string.last_hour), settings.showLastHour, onShowLastHourChange)
  LabeledSwitch(
    stringResource(id = R.string.last_three_hours),
    settings.showLastThreeHours,
    onShowLastThreeHoursChange,
  )
  Text("${stringResource(id = R.string.min_snow_amount)}: %.1f mm".format(settings.minSnowAmount))
  // A continuous slider from 0 to 10 whose value is rounded to one decimal: 3.47 becomes 34.7,
  // which rounds to 35 and then divides to 3.5.
  Slider(
    value = settings.minSnowAmount.toFloat(),
    onValueChange = { onMinSnowAmountChange((it * 10).roundToInt() / 10.0) },
    valueRange = 0f..10f,
  )
  // The switch has no flag of its own; its checked state is derived from whether maxTemperature is
  // null.
  LabeledSwitch(
    stringResource(id = R.string.filter_by_temperature),
    settings.maxTemperature != null,
  ) { onMaxTemperatureChange(if (it) 0.0 else null) }
  settings.maxTemperature?.let { maxTemperature ->
    Text("${stringResource(id = R.string.max_temperature)}: %.0f °C".format(maxTemperature))
    // A range of -30 to 10 rounded to whole degrees, so -12.6 reports -13.0; the label above uses
    // %.0f to match.
    Slider(
      value = maxTemperature.toFloat(),
      onValueChange = { onMaxTemperatureChange(it.roundToInt().toDouble()) },
      valueRange = -30f..10f,
    )
  }
}

/**
 * A row with a label and a switch that toggles as one unit.
 */
@Composable
private fun LabeledSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
  // The whole row is toggleable with Role.Switch, so tapping the label text flips the value; the
  // tests click the text for exactly this reason.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(label, modifier = Modifier.weight(1f))
    // A null onCheckedChange leaves the Switch display-only, so a tap on it is handled by the
    // row's toggleable and not twice.
    Switch(checked = checked, onCheckedChange = null)
  }
}
