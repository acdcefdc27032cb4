package inhale.rip.snowtime.data

import com.google.gson.annotations.SerializedName

/**
 * The web API sends "lat" and "lon"; Gson maps them to the longer names.
 */
data class Coord(
    @SerializedName("lat")
    val latitude: Double,
    @SerializedName("lon")
    val longitude: Double
)
