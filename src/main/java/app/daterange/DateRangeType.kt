/*
 * Tells whether a DateRange covers a range or a single value.
 */
package app.daterange

enum class DateRangeType {
    RANGE, SINGLE
}
