/*
 * Checks LocationProvider under Robolectric. Its update flow must throw SecurityException when
 * both location permissions are denied, and IllegalStateException when the GPS and network
 * providers are both off. A location simulated on the shadow LocationManager must reach a running
 * collector and then come back from getLastKnownLocation. Permissions and provider state are set
 * on shadows of app and its LocationManager before the flow is collected.
 */
package inhale.rip.snowtime.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import inhale.rip.snowtime.app
import inhale.rip.snowtime.awaitTrue
import inhale.rip.snowtime.fix
import inhale.rip.snowtime.grantLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LocationProviderTest {
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Test
    fun updatesFailWithoutPermission() {
        shadowOf(app).denyPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        assertThrows(SecurityException::class.java) {
            // first() stops at the first update, so with neither an exception nor an update this
            // call would block forever.
            runBlocking { LocationProvider(app).getLocationUpdates().first() }
        }
    }

    @Test
    fun updatesFailWithBothProvidersOff() {
        grantLocation()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertThrows(IllegalStateException::class.java) {
            runBlocking { LocationProvider(app).getLocationUpdates().first() }
        }
    }

    @Test
    fun aSystemFixReachesTheUpdatesAndIsTheLastKnownLocation() {
        grantLocation()
        val provider = LocationProvider(app)
        val received = mutableListOf<Location>()
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { provider.getLocationUpdates().collect { received += it } }
        // simulateLocation is only delivered to requests already registered, so the fix is sent
        // once a GPS request is registered.
        awaitTrue { shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }

        shadowOf(locationManager).simulateLocation(fix(47.26, 11.39))
        awaitTrue { received.isNotEmpty() }
        // The collector is cancelled before asserting, and single() then checks that exactly one
        // update arrived.
        scope.cancel()
        assertEquals(47.26, received.single().latitude, 1e-9)
        assertEquals(11.39, runBlocking { provider.getLastKnownLocation() }!!.longitude, 1e-9)
    }
}
