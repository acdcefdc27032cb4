/*
 * Immutable user preferences whose defaults are GPS mode, radius 10, a 3-hour range, an empty API
 * key, no snow minimum, and sorting by snow amount descending.
 */
package inhale.rip.snowtime.data

import org.osmdroid.util.GeoPoint

data class Settings(
    val locationMode: LocationMode = LocationMode.GPS,
    val searchRadius: Int = 10,
    val staticLocation: GeoPoint? = null,
    val timeRange: TimeRange = TimeRange.HOURS_3,
    val apiKey: String = "",
    val showLastHour: Boolean = true,
    val showLastThreeHours: Boolean = true,
    val minSnowAmount: Double = 0.0,
    val maxTemperature: Double? = null,
    val sortOption: SortOption = SortOption.SNOW_AMOUNT_DESC
)
