package com.oblazo.android.commons.utils

import android.util.Patterns
import android.webkit.URLUtil

object URLUtils {

    /**
     * @param url the text
     * @return true when the text is an http(s) web URL (a bare name such as an app id is not)
     */
    fun isValidURL(url: String?): Boolean {
        return url != null && URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches()
    }
}
