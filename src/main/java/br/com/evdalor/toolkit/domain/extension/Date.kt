package br.com.evdalor.toolkit.domain.extension

import android.content.Context
import android.text.format.DateFormat

import java.util.Calendar
import java.util.Date

/**
 * Uses [DateFormat] to format the current [Date] instance
 *
 * @param context Context required to get the Date Format of the current device using "android.text.format.DateFormat"
 */
fun Date.format(context: Context): String {
    // Uses the device's locale-dependent short date pattern, the same one DateUtil.fromString
    // parses.
    return DateFormat.getDateFormat(context).format(this)
}

/**
 * Changes the day of month of the current [Date] object
 *
 * @param day Day to be inserted
 * @receiver Date The selected day
 */
fun Date.selectDay(day: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Calendar is lenient by default, so an out-of-range day rolls over: day 31 in April gives 1
    // May. The receiver itself is not modified.
    calendar.set(Calendar.DAY_OF_MONTH, day)
    return calendar.time
}

/**
 * Changes the month of the current [Date] object
 *
 * @param month Month to be inserted. Begins from 1, differently from Calendar API which begins from 0
 * @receiver Date The selected day
 */
fun Date.selectMonth(month: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Converts to Calendar's zero-based month, so month 3 stores March (2).
    calendar.set(Calendar.MONTH, month - 1)
    return calendar.time
}

/**
 * Reads from current [Date] object the value of YEAR
 *
 * @return Int The year of the model
 */
fun Date.readYear(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar.get(Calendar.YEAR)
}

/**
 * Reads from current [Date] object the value of MONTH
 *
 * @return Int The month of the model
 */
fun Date.readMonth(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Returns Calendar's zero-based value: January is 0. Add 1 before passing it to selectMonth.
    return calendar.get(Calendar.MONTH)
}

/**
 * Reads from current [Date] object the value of DAY OF MONTH
 *
 * @return Int The day of month of the model
 */
fun Date.readDayOfMonth(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar.get(Calendar.DAY_OF_MONTH)
}
