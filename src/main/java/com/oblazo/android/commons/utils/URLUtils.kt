package com.oblazo.android.commons.utils

import android.util.Patterns

object URLUtils {

    /**
     * @param url the text
     * @return true when the text is a web URL
     */
    fun isValidURL(url: String?): Boolean {
        return url != null && Patterns.WEB_URL.matcher(url).matches()
    }
}
