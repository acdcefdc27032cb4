/*
 * Picks one of four mutually exclusive screen bodies from three observed State values. Each value
 * is read during composition, so a change in loading, settings or the location list recomposes
 * this function and may switch branches. Only the empty-list branch takes a pull gesture and
 * offers a reload button, and both hand the refresh work to code outside this function.
 */
package inhale.rip.snowtime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import inhale.rip.snowtime.data.LocationMode
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.data.WeatherData
import inhale.rip.snowtime.ui.theme.spacing
import inhale.rip.snowtime.viewmodel.MainViewModel

// Body of the main screen: loading spinner, missing static location hint,
// empty state with pull-to-refresh, or the list of snow locations.
@Composable
fun LocationAppContent(
    pullRefreshState: PullRefreshState,
    snowLocations: State<List<WeatherData>>,
    isLoading: State<Boolean>,
    settings: State<Settings>,
    mainViewModel: MainViewModel,
) {
    // Branches are tested top to bottom, so loading outranks everything: while isLoading is true
    // the spinner shows even when no static location is set or the list is empty.
    when {
        isLoading.value -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
        }
        // Checked before the empty-list case so that static mode with no chosen location shows the
        // settings hint instead of the no-snow message; any other location mode skips this hint.
        settings.value.locationMode == LocationMode.STATIC &&
            settings.value.staticLocation == null -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Please select a location in settings",
                    modifier = Modifier.padding(MaterialTheme.spacing.medium),
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Reached only when not loading and a location source exists; the pullRefresh modifier is
        // applied only here, so the populated list below has no pull gesture.
        snowLocations.value.isEmpty() -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pullRefresh(pullRefreshState),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "No snow locations found",
                        modifier = Modifier.padding(MaterialTheme.spacing.medium),
                        textAlign = TextAlign.Center,
                    )
                    // Gives a tap alternative to the pull gesture; the actual work is done by
                    // clearAndRefresh in the view model.
                    Button(
                        onClick = { mainViewModel.clearAndRefresh() },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        ),
                    ) {
                        Text("Reload weather data")
                    }
                }
                // Placed last in the Box so it draws above the column; once isLoading turns true,
                // the when above switches to the spinner branch and this Box leaves composition.
                PullRefreshIndicator(
                    refreshing = isLoading.value,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }
        }
        else -> {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    horizontal = MaterialTheme.spacing.medium,
                    vertical = MaterialTheme.spacing.small,
                ),
            ) {
                // One expandable card per WeatherData, in the list's own order; LazyColumn
                // composes only the cards currently visible.
                items(snowLocations.value) { item ->
                    ExpandableLocationCard(weatherData = item)
                }
            }
        }
    }
}
