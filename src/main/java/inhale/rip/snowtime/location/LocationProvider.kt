/*
 * Supplies the device location to callers, either as one cached fix or as a stream of updates.
 * Both paths first check for a location permission and an enabled GPS or network provider. They
 * then try the Google Play Services fused client and fall back to the system LocationManager. At
 * most one fused callback and one system listener are held in fields. getLocationUpdates clears
 * them before registering new ones, and its flow clears them again on close, so collecting a
 * second flow stops the first flow's updates.
 */
package inhale.rip.snowtime.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Smallest movement, in meters, between updates; both the fused request and the system requests
 * use it.
 */
private const val MIN_DISTANCE = 100f // meters

/**
 * Update interval in milliseconds; the fused request uses it as its interval and the system
 * requests use it as their minimum time.
 */
private const val MIN_TIME = 10000L // 10 seconds

private const val TAG = "LocationProvider"

/**
 * Permission is checked at runtime by hasLocationPermission at the start of both location methods,
 * not at each platform call.
 */
@SuppressLint("MissingPermission")
class LocationProvider(private val context: Context) {
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Stays null if creating the Play Services client threw; every use is null-checked, so the
     * system LocationManager is used instead.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Kept so cleanup can unregister it; replaced on each getLocationUpdates call.
     */
    private var currentLocationCallback: LocationCallback? = null
    /**
     * Kept so cleanup can unregister it from every provider it was registered with.
     */
    private var currentLocationListener: LocationListener? = null

    init {
        try {
            // Any exception here only leaves fusedLocationClient null.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        } catch (e: Exception) {
            Log.i(TAG, "Google Play Services not available, using system LocationManager")
        }
    }

    /**
     * True if either provider is on; no other provider is considered, so both location methods
     * refuse to work when only another provider exists.
     */
    private fun isLocationEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Each field is nulled after removal, so a repeated call does nothing. Both steps share one
     * try, so if removing the fused callback throws, the system listener is not removed and both
     * fields stay set.
     */
    private fun cleanup() {
        try {
            currentLocationCallback?.let { callback ->
                fusedLocationClient?.removeLocationUpdates(callback)
                currentLocationCallback = null
            }
            currentLocationListener?.let { listener ->
                locationManager.removeUpdates(listener)
                currentLocationListener = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during cleanup", e)
        }
    }

    /**
     * Only reads cached fixes and never requests a new one. It returns null without permission,
     * with both providers off, or when no source has a cached fix.
     */
    suspend fun getLastKnownLocation(): Location? {
        if (!hasLocationPermission()) {
            Log.e(TAG, "Location permission not granted for getLastKnownLocation")
            return null
        }

        if (!isLocationEnabled()) {
            Log.e(TAG, "Location services are disabled for getLastKnownLocation")
            return null
        }

        var location: Location? = null

        // Try Google Play Services first
        if (fusedLocationClient != null) {
            try {
                // The Task can succeed with a null location when no fix is cached; that null
                // leaves location unset, so the system providers are still tried.
                fusedLocationClient?.lastLocation?.apply {
                    addOnSuccessListener { lastLocation ->
                        Log.d(TAG, "Got last location from Google Play Services: ${lastLocation?.latitude}, ${lastLocation?.longitude}")
                    }
                    addOnFailureListener { e ->
                        Log.e(TAG, "Failed to get last location from Google Play Services", e)
                    }
                    // Waits for the fused result; a failed Task throws into the catch below and
                    // the system fallback is used.
                    location = await()
                } ?: run {
                    Log.e(TAG, "Failed to get last location - fusedLocationClient returned null Task")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting last location from Google Play Services", e)
            }
        }

        // Fall back to system location if needed
        if (location == null) {
            try {
                // GPS comes first; the network provider is read only when GPS is off or has no
                // cached fix.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    Log.d(TAG, "Got last location from GPS: ${location?.latitude}, ${location?.longitude}")
                }
                if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    Log.d(TAG, "Got last location from Network: ${location?.latitude}, ${location?.longitude}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting last known location from system", e)
            }
        }

        if (location == null) {
            Log.e(TAG, "Failed to get last known location from any provider")
        }

        return location
    }

    /**
     * Permission and provider errors are thrown inside the producer, so they reach the collector
     * when it starts collecting, not when this method is called. distinctUntilChanged drops a fix
     * that compares equal to the one before it.
     */
    fun getLocationUpdates(): Flow<Location> = callbackFlow {
        if (!hasLocationPermission()) {
            Log.e(TAG, "Location permission not granted")
            throw SecurityException("Location permission not granted")
        }

        if (!isLocationEnabled()) {
            Log.e(TAG, "Location services are disabled")
            throw IllegalStateException("Location services are disabled")
        }

        // Clean up any existing location updates
        cleanup()

        // Set only after the fused registration Task completes without throwing; it decides
        // whether the system listener is registered.
        var isGooglePlayServicesSuccess = false

        // Try Google Play Services first on the Main thread
        withContext(Dispatchers.Main) {
            // This block runs on the Main dispatcher. The system requestLocationUpdates overload
            // without a looper needs a thread that has one, and the main thread does.
            if (fusedLocationClient != null) {
                try {
                    val locationCallback = object : LocationCallback() {
                        override fun onLocationResult(locationResult: LocationResult) {
                            // Only the newest fix in a batch is sent. trySend does not suspend,
                            // and its result is ignored, so a fix is lost if the buffer is full or
                            // the channel is closed.
                            locationResult.lastLocation?.let { location ->
                                Log.d(TAG, "Received location update from Google Play Services: ${location.latitude}, ${location.longitude}")
                                trySend(location)
                            }
                        }
                    }
                    currentLocationCallback = locationCallback

                    // For example, with MIN_TIME 10000 and MIN_DISTANCE 100, a fix is wanted about
                    // every 10 s, but only after 100 m of movement.
                    val request = LocationRequest.Builder(MIN_TIME)
                        .setMinUpdateDistanceMeters(MIN_DISTANCE)
                        .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                        .build()

                    // Callbacks are delivered on the main looper, matching the thread used for the
                    // system fallback.
                    fusedLocationClient?.requestLocationUpdates(
                        request,
                        locationCallback,
                        context.mainLooper
                    )?.apply {
                        addOnSuccessListener {
                            Log.d(TAG, "Successfully registered Google Play Services location updates")
                        }
                        addOnFailureListener { e ->
                            Log.e(TAG, "Failed to register Google Play Services location updates", e)
                        }
                        // Waits for the registration before the flag is tested below; a failed
                        // Task throws into the catch, which leaves the system fallback to run.
                        await()
                        // A null Task, or a Task that fails, skips this line, so the system
                        // listener is registered.
                        isGooglePlayServicesSuccess = true
                    } ?: run {
                        Log.e(TAG, "Failed to request location updates - fusedLocationClient returned null Task")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error using Google Play Services, falling back to system LocationManager", e)
                }
            }

            // Only use system LocationManager if Google Play Services failed
            if (!isGooglePlayServicesSuccess) {
                // One listener serves both providers, so with both enabled, fixes from GPS and
                // from the network are interleaved in the same flow.
                val locationListener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        Log.d(TAG, "Received location update from System LocationManager: ${location.latitude}, ${location.longitude}")
                        trySend(location)
                    }

                    override fun onProviderDisabled(provider: String) {
                        Log.e(TAG, "Location provider disabled: $provider")
                    }

                    override fun onProviderEnabled(provider: String) {
                        Log.d(TAG, "Location provider enabled: $provider")
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                        // Required for older Android versions
                    }
                }
                // Stored before registration, so cleanup removes it even if only GPS registered
                // before an exception.
                currentLocationListener = locationListener

                try {
                    var hasActiveProvider = false

                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME,
                            MIN_DISTANCE,
                            locationListener
                        )
                        hasActiveProvider = true
                        Log.d(TAG, "Registered GPS provider updates")
                    }

                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME,
                            MIN_DISTANCE,
                            locationListener
                        )
                        hasActiveProvider = true
                        Log.d(TAG, "Registered Network provider updates")
                    }

                    // This can happen if both providers were turned off after the
                    // isLocationEnabled check.
                    if (!hasActiveProvider) {
                        Log.e(TAG, "No location providers are enabled")
                        throw IllegalStateException("No location providers are enabled")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error requesting location updates", e)
                    // Ends the flow with this exception for the collector; awaitClose then runs
                    // and calls cleanup.
                    close(e)
                }
            }
        }

        // Clean up when the flow is cancelled
        awaitClose {
            Log.d(TAG, "Cleaning up location updates")
            // Runs both when the collector cancels and when the channel is closed with an error,
            // unregistering whichever source was active.
            cleanup()
        }
    }.distinctUntilChanged()

    /**
     * Either permission is enough; the result is logged on every call.
     */
    fun hasLocationPermission(): Boolean {
        val fineLoc = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarseLoc = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        Log.d(TAG, "Location permissions - Fine: $fineLoc, Coarse: $coarseLoc")
        return fineLoc || coarseLoc
    }
}
