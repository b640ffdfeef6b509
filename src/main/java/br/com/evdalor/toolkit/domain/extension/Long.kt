package br.com.evdalor.toolkit.domain.extension

import java.util.Date

/**
 * Returns the [Date] object which represents this [Long]
 */
fun Long.asDate(): Date {
    // The value is read as milliseconds since the epoch.
    return Date(this)
}
