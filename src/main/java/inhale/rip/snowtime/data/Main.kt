/*
 * Gson-mapped temperature and humidity block; the JSON key feels_like fills feelsLike.
 */
package inhale.rip.snowtime.data

import com.google.gson.annotations.SerializedName

data class Main(
    val temp: Double,
    @SerializedName("feels_like")
    val feelsLike: Double,
    val humidity: Int
)
