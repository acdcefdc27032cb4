/*
 * Gson maps the JSON keys 1h and 3h to nullable snow amounts; missing keys stay null.
 */
package inhale.rip.snowtime.data

import com.google.gson.annotations.SerializedName

data class Snow(
    @SerializedName("1h")
    val lastHour: Double? = null,
    @SerializedName("3h")
    val lastThreeHours: Double? = null
)
