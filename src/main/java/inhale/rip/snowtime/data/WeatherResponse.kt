/*
 * Top-level response wrapper holding the list of location readings and a count field.
 */
package inhale.rip.snowtime.data

data class WeatherResponse(
    val list: List<WeatherData>,
    val count: Int
)
