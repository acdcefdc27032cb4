/*
 * Holds temperature, felt temperature and humidity that Gson reads from JSON, taking feelsLike
 * from the "feels_like" key.
 */
package inhale.rip.snowtime.data

import com.google.gson.annotations.SerializedName

data class MainWeather(
    val temp: Double,
    @SerializedName("feels_like")
    val feelsLike: Double,
    val humidity: Int
)
