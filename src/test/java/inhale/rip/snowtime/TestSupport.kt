/*
 * Shared test helpers that start the stub weather server once per JVM. They read and write
 * settings through the same DataStore and repository the app uses, and grant location while
 * feeding fixes through Robolectric's LocationManager shadow. launchApp combines these steps in
 * the order the tests need, and awaitTrue polls for conditions met on the main looper.
 */
package inhale.rip.snowtime

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import inhale.rip.snowtime.data.Settings
import inhale.rip.snowtime.repository.SettingsRepository
import inhale.rip.snowtime.repository.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File

const val STUB_KEY = "stub-key"

/**
 * A getter, so each access returns the current test's application.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs stubs/WeatherStub.java in its own process and points the app's RetrofitClient at it. */
object WeatherStubServer {
    private var process: Process? = null
    private var port = 0

    fun start() {
        // Only one server process per JVM; later calls return early while it is alive.
        if (process?.isAlive == true) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Passes the last port, 0 on the first start, and the key. It then reads the port the
        // process reports on its first output line, so a restart after the process dies reuses the
        // same port.
        val started = ProcessBuilder(java, "stubs/WeatherStub.java", port.toString(), STUB_KEY).start()
        port = started.inputStream.bufferedReader().readLine().trim().toInt()
        process = started
        System.setProperty("weather.api.url", "http://127.0.0.1:$port/")
        // The hook destroys the process when the JVM exits, even if stop is never called.
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
    }

    fun stop() {
        process?.destroy()
        // Waiting for exit means isAlive is false afterwards, so a later start launches a new
        // process.
        process?.waitFor()
    }
}

/** Replaces whatever an earlier test stored with [settings]. */
fun storeSettings(settings: Settings) = runBlocking {
    // runBlocking makes the clear and the write finish before the caller goes on to launch the
    // app.
    app.dataStore.edit { it.clear() }
    SettingsRepository(app).updateSettings(settings)
}

/**
 * Reads the current stored value once through the app's repository.
 */
fun storedSettings(): Settings = runBlocking { SettingsRepository(app).settings.first() }

fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
    this.latitude = latitude
    this.longitude = longitude
    time = System.currentTimeMillis()
}

fun grantLocation() {
    // Only fine location is granted; the app's permission check accepts either permission.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

/**
 * Delivers the fix to listeners registered with the shadowed LocationManager.
 */
fun sendFix(latitude: Double, longitude: Double) =
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .simulateLocation(fix(latitude, longitude))

/** Starts the stand-in, stores [settings], grants location and launches the app. */
fun launchApp(settings: Settings): ActivityScenario<MainActivity> {
    WeatherStubServer.start()
    storeSettings(settings)
    grantLocation()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Runs the main looper, where the app's coroutines resume, until [condition] holds. */
fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Polls every 10 ms. The condition is checked again after each idle, and fail throws once the
    // deadline passes, which ends the loop.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}
