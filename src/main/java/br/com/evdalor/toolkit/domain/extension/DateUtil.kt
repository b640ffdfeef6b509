package br.com.evdalor.toolkit.domain.extension

import android.content.Context
import android.text.format.DateFormat

import java.text.ParseException
import java.util.Calendar
import java.util.Date

object DateUtil {
    /**
     * The current instant, read anew on each use; every age is measured against it.
     */
    val today: Date get() = Date()

    fun getAge(dateOfBirth: Date): Int {
        // Define first the difference between years
        var age = today.readYear() - dateOfBirth.readYear()

        // If the difference is zero, it means that the current year is the same as the year of birth. So, the age still zero
        if (age == 0) return age

        // If the difference is not zero and the current month is less than the month of birth month, the age is deprecated by one
        if (today.readMonth() < dateOfBirth.readMonth())
            // For example, born 15 Jun 2000 with today in May 2024: 24 becomes 23.
            age--
        // If the current month is the same as the birthday month, we compare days and deprecated by one if the current day is less than the birthday
        else if (today.readMonth() == dateOfBirth.readMonth()) {
            // Born 15 May 2000 with today 10 May 2024: day 10 is before 15, so the age is 23.
            if (today.readDayOfMonth() < dateOfBirth.readDayOfMonth()) age--
        }

        return age
    }

    @Throws(ParseException::class)
    fun fromString(value: String, context: Context): Date {
        // Throws ParseException when the text does not match the device's date pattern.
        return DateFormat.getDateFormat(context).parse(value)
    }

    fun getDate(day: Int, month: Int, year: Int): Date {
        // Starts from the current time, so the hour, minute and second of now are kept. The month
        // is zero-based here, unlike selectMonth.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.YEAR, year)
        return calendar.time
    }
}
