/*
 * Runs WeatherRepository.getSnowLocations around Innsbruck over three hours against the local
 * weather server. The single list it emits must hold just the snowy stations within the radius, in
 * the order expected. A rejected key must fail the flow with HttpException, and an unreachable
 * server must fail it with IOException.
 */
package inhale.rip.snowtime.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import inhale.rip.snowtime.STUB_KEY
import inhale.rip.snowtime.WeatherStubServer
import inhale.rip.snowtime.data.TimeRange
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import retrofit2.HttpException
import java.io.IOException

@RunWith(AndroidJUnit4::class)
class WeatherRepositoryTest {
    private val innsbruck = GeoPoint(47.26, 11.39)

    private fun names(apiKey: String, radiusKm: Int = 30) = runBlocking {
        WeatherRepository().getSnowLocations(innsbruck, radiusKm, TimeRange.HOURS_3, apiKey).single()
            .map { it.name }
    }

    @Test
    fun rightKeyGivesTheSnowyStationsInRangeAndErrorsFailTheFlow() {
        WeatherStubServer.start()
        // Wattens and Schwaz are in range without snow; Vienna and Oslo snow far away.
        assertEquals(listOf("Innsbruck", "Hall in Tirol", "Seefeld", "Telfs"), names(STUB_KEY))
        assertThrows(HttpException::class.java) { names("wrong-key") }

        // Stopping the server forces a connection failure, and the finally block restarts it so
        // later tests still reach it.
        WeatherStubServer.stop()
        try {
            assertThrows(IOException::class.java) { names(STUB_KEY) }
        } finally {
            WeatherStubServer.start()
        }
    }
}
