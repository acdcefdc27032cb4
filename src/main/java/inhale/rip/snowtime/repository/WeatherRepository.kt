package inhale.rip.snowtime.repository

import android.util.Log
import inhale.rip.snowtime.data.TimeRange
import inhale.rip.snowtime.data.WeatherData
import inhale.rip.snowtime.network.RetrofitClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.osmdroid.util.GeoPoint

private const val TAG = "WeatherRepository"

/**
 * The API client comes from the shared RetrofitClient instance rather than being created per
 * repository.
 */
class WeatherRepository {
    private val api = RetrofitClient.weatherApi

    /**
     * Cold flow: the request runs again for each collector and emits exactly one list, or fails
     * with the request's exception.
     */
    fun getSnowLocations(
        center: GeoPoint,
        radiusKm: Int,
        timeRange: TimeRange,
        apiKey: String
    ): Flow<List<WeatherData>> = flow {
        try {
            val response = api.findSnowLocations(
                latitude = center.latitude,
                longitude = center.longitude,
                radiusKm = radiusKm,
                apiKey = apiKey
            )
            // Filter locations that actually have snow data before emitting
            val filteredLocations = response.list.filter { weatherData ->
                weatherData.snow?.lastHour != null || weatherData.snow?.lastThreeHours != null
            }
            emit(filteredLocations)
        } catch (e: Exception) {
            Log.e(TAG, "Exception while fetching weather data", e)
            // Rethrown, so collectors can tell an error from a search that found no snow.
            throw e
        }
    }
}
