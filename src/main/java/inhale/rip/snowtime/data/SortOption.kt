/*
 * Result orderings: by snow amount, temperature or name, ascending or descending, or by distance.
 */
package inhale.rip.snowtime.data

enum class SortOption {
    SNOW_AMOUNT_ASC,
    SNOW_AMOUNT_DESC,
    TEMPERATURE_ASC,
    TEMPERATURE_DESC,
    DISTANCE,
    NAME_ASC,
    NAME_DESC
}
