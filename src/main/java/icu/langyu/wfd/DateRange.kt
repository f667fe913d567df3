/*
 * Parses strict yyyy-MM-dd strings to epoch milliseconds in the default time zone and advances a
 * timestamp by one calendar day.
 */
package icu.langyu.wfd

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DateRange {
    fun millis(value: String) = runCatching {
        // Input that does not match the shape or the non-lenient calendar check yields null.
        require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(value))
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false }.parse(value)!!.time
    }.getOrNull()
    fun nextDay(value: Long) = Calendar.getInstance().also { it.timeInMillis = value; it.add(Calendar.DATE, 1) }.timeInMillis
}
