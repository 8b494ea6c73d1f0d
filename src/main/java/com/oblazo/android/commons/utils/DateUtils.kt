package com.oblazo.android.commons.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    /**
     * The pattern has no zone, so text is written and read in the device's default time zone.
     */
    private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

    val dateNow: Date
        get() = Date()

    /**
     * @param date a date stored by getDateString
     * @return the date, null when the text is not in that form
     */
    fun getDate(date: String): Date? {
        return try {
            // A new formatter per call, as SimpleDateFormat is not thread-safe; Locale.US keeps
            // the digits ASCII. It is lenient by default, so out-of-range fields roll over instead
            // of failing.
            SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date)
        } catch (e: java.text.ParseException) {
            null
        }
    }

    /**
     * @param date the date
     * @return the date as text, to the second
     */
    fun getDateString(date: Date): String {
        return SimpleDateFormat(DATE_FORMAT, Locale.US).format(date)
    }
}
