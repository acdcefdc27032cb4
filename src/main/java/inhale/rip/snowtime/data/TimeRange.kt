/*
 * Each time window carries its length in milliseconds.
 */
package inhale.rip.snowtime.data

enum class TimeRange(val value: Long) {
    /**
     * For example, 30 * 60 * 1000 gives 1,800,000 ms; the L suffix makes the product a Long.
     */
    MINUTES_30(30 * 60 * 1000L),
    HOURS_1(60 * 60 * 1000L),
    HOURS_3(3 * 60 * 60 * 1000L),
    HOURS_6(6 * 60 * 60 * 1000L),
    HOURS_12(12 * 60 * 60 * 1000L),
    DAYS_1(24 * 60 * 60 * 1000L),
    DAYS_2(2 * 24 * 60 * 60 * 1000L),
    DAYS_3(3 * 24 * 60 * 60 * 1000L)
}
