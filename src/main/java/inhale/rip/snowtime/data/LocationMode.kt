/*
 * Selects whether the location comes from GPS or from a fixed point; Settings defaults to GPS.
 */
package inhale.rip.snowtime.data

enum class LocationMode {
    GPS,
    STATIC
}
