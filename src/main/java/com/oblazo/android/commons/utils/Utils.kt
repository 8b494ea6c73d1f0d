package com.oblazo.android.commons.utils

import android.content.Context
import android.content.res.Configuration

object Utils {

    /**
     * The class of that name, or null when the app does not include it.
     * @param className the full class name
     * @return the class or null
     */
    fun isImplementedClass(className: String): Class<*>? {
        return try {
            // forName also runs the class's static initialiser; only a missing class gives null,
            // and other load errors propagate.
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    /**
     * A large or bigger screen counts as a tablet.
     * @param context the context
     * @return boolean
     */
    fun isTablet(context: Context): Boolean {
        // The mask yields SMALL 1, NORMAL 2, LARGE 3 and XLARGE 4 (0 when undefined), so this is
        // true for large and xlarge.
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * Timestamp of a PUT request, in milliseconds.
     * @return the current time
     */
    fun getPutRequestTimeStamp(): Long {
        return System.currentTimeMillis()
    }
}
