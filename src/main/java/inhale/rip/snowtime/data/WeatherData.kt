/*
 * One location's reading, with its name, coordinates, main temperature block and snow data, which
 * may be null.
 */
package inhale.rip.snowtime.data

data class WeatherData(
    val name: String,
    val coord: Coord,
    val main: Main,
    val snow: Snow?
)
