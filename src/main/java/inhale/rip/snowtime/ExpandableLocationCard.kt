/*
 * Renders one weather result as a card whose header row shows the name and the temperature. Each
 * snow line appears only when both the snow block and that value are present. The expanded flag is
 * held in this card's own remembered state, so each card opens and closes independently. That flag
 * resets whenever the card leaves composition.
 */
package inhale.rip.snowtime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import inhale.rip.snowtime.data.WeatherData
import inhale.rip.snowtime.ui.theme.spacing

// One place of the main list: name, temperature and snow amounts; a tap shows or hides the rest.
@Composable
fun ExpandableLocationCard(weatherData: WeatherData) {
    // Plain remember rather than rememberSaveable, so an open card closes again after the activity
    // is recreated.
    var expanded by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MaterialTheme.spacing.small)
            .clickable { expanded = !expanded },
    ) {
        Column(modifier = Modifier.padding(MaterialTheme.spacing.medium)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(text = weatherData.name, style = MaterialTheme.typography.titleMedium)
                // One decimal in the default locale, so -1.26 prints as "-1.3 °C"; the feels-like
                // line below uses the same format.
                Text(text = "%.1f °C".format(weatherData.main.temp))
            }
            // The two snow values are checked independently, so a card can show neither, one or
            // both lines. Each value is printed with the Double's own toString, not rounded, so
            // 0.25 stays "0.25 mm".
            weatherData.snow?.lastHour?.let {
                Text(text = "${stringResource(R.string.last_hour)}: $it mm")
            }
            weatherData.snow?.lastThreeHours?.let {
                Text(text = "${stringResource(R.string.last_three_hours)}: $it mm")
            }
            // The detail texts are composed only while expanded, so a closed card has no nodes for
            // them; the main screen test relies on this when it checks that "Humidity" is absent
            // before a tap.
            if (expanded) {
                Text(text = "Feels like: %.1f °C".format(weatherData.main.feelsLike))
                Text(text = "Humidity: ${weatherData.main.humidity} %")
                // Four decimals per coordinate, for example 47.26, 11.39 prints as "47.2600,
                // 11.3900".
                Text(
                    text = "Coordinates: %.4f, %.4f".format(
                        weatherData.coord.latitude,
                        weatherData.coord.longitude,
                    ),
                )
            }
        }
    }
}
