/*
 * Declares one suspending GET request that takes a point, a radius in kilometres, a count and an
 * API key, and returns the response body parsed by Gson as WeatherResponse.
 */
package inhale.rip.snowtime.network

import inhale.rip.snowtime.data.WeatherResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface WeatherApi {
    @GET("data/2.5/find")
    suspend fun findSnowLocations(
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
        @Query("cnt") count: Int = 50,
        @Query("radius") radiusKm: Int,
        @Query("appid") apiKey: String,
        @Query("units") units: String = "metric"
    ): WeatherResponse

    companion object {
        /**
         * Retrofit requires a base URL ending in a slash, and the relative path data/2.5/find is
         * resolved against it.
         */
        const val BASE_URL = "https://api.openweathermap.org/"
    }
}
