/*
 * Hosts the Compose UI: creates one LocationProvider bound to this activity and passes it to
 * LocationApp inside SnowtimeTheme, drawn edge to edge.
 */
package inhale.rip.snowtime

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import inhale.rip.snowtime.location.LocationProvider
import inhale.rip.snowtime.ui.theme.SnowtimeTheme

class MainActivity : ComponentActivity() {
    private lateinit var locationProvider: LocationProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent, so LocationApp always receives an initialized provider;
        // reading the lateinit field earlier would throw.
        locationProvider = LocationProvider(this)
        
        enableEdgeToEdge()
        setContent {
            SnowtimeTheme {
                LocationApp(locationProvider)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
