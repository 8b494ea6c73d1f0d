/*
 * Gives typed access to the in-app preference values by pairing each getter and setter with one
 * fixed key string and delegating the storage to the inherited CorePreferenceUtils helpers. Every
 * key is built by prefixing PREFS_NAME, so all values share one namespace. No call order is
 * required: each getter reads its key directly, and each setter writes one key and returns the
 * Boolean that the inherited setter gives back.
 */
package com.oblazo.android.inapp.Utils

import android.content.Context

import com.oblazo.android.commons.utils.CorePreferenceUtils

object InAppPreferenceUtils : CorePreferenceUtils() {

    /**
     * Every key below is derived from this prefix, so changing it changes every key, and values
     * stored under the old keys are no longer read by these getters.
     */
    private val PREFS_NAME = "com.oblazo.inapp.prefs"

    /**
     * For example, this key becomes "com.oblazo.inapp.prefs.InAppApiURL"; the differing
     * capitalisation is part of the key and must be kept for stored values to be found.
     */
    private val PREFS_INAPP_API_URL = "$PREFS_NAME.InAppApiURL"
    private val PREFS_INAPP_ENABLED = "$PREFS_NAME.inAppEnabled"
    private val PREFS_INAPP_SHOW_ONCE = "$PREFS_NAME.inAppShowOnce"
    /**
     * The click count is kept as a String through getString and setString, so callers decide how
     * the number is encoded and parsed.
     */
    private val PREFS_INAPP_TIMES_CLICKED = "$PREFS_NAME.inAppTimesClicked"
    private val PREFS_INAPP_WAS_SHOWN = "$PREFS_NAME.inAppWasShown"

    private val PREFS_INAPP_DISMISS_FOREVER = "$PREFS_NAME.inAppDismissForever"
    /**
     * InAppTopicsUtils stores JSON array text here and parses it back, so writers must keep this
     * value valid JSON array text.
     */
    private val PREFS_INAPP_TOPIC_LIST = "$PREFS_NAME.inAppTopicList"

    //Preferences
    private val PREFS_CLOSE_POPUP_WHEN_CLICKED: String = "$PREFS_NAME.closePopupWhenClicked"
    /**
     * This is the only value held as an Int, through getInt and setInt.
     */
    private val PREFS_CONFIG_INAPP_V2_SERVICE_SYNC_TIME: String = "$PREFS_NAME.configInappV2ServiceSyncTime"
    private val PREFS_INTENT_ACTION_DISABLED: String = "$PREFS_NAME.intentActionDisabled"

    //INAPP FIELDS
    fun getClosePopupWhenClicked(context: Context): Boolean {
        // The Boolean getters return a non-null value; what comes back for a key that was never
        // written depends on the inherited getBoolean.
        return getBoolean(context, PREFS_CLOSE_POPUP_WHEN_CLICKED)
    }

    fun getConfigInAppV2ServiceSyncTime(context: Context): Int {
        return getInt(context, PREFS_CONFIG_INAPP_V2_SERVICE_SYNC_TIME)
    }

    /**
     * The String getters are nullable, so callers such as InAppTopicsUtils must handle a key that
     * has no stored value.
     */
    fun getInAppApiURL(context: Context): String? {
        return getString(context, PREFS_INAPP_API_URL)
    }

    fun getInAppDismissForever(context: Context): String? {
        return getString(context, PREFS_INAPP_DISMISS_FOREVER)
    }

    fun getInAppEnabled(context: Context): Boolean {
        return getBoolean(context, PREFS_INAPP_ENABLED)
    }

    fun getInAppShowOnce(context: Context): String? {
        return getString(context, PREFS_INAPP_SHOW_ONCE)
    }

    fun getInAppTimesClicked(context: Context): String? {
        return getString(context, PREFS_INAPP_TIMES_CLICKED)
    }

    fun getInAppTopicList(context: Context): String? {
        return getString(context, PREFS_INAPP_TOPIC_LIST)
    }

    fun getInAppWasShown(context: Context): String? {
        return getString(context, PREFS_INAPP_WAS_SHOWN)
    }

    fun getIntentActionDisabled(context: Context): Boolean {
        return getBoolean(context, PREFS_INTENT_ACTION_DISABLED)
    }


    /**
     * Each setter returns whatever Boolean the inherited setter reports and does no checking of
     * its own.
     */
    fun setClosePopupWhenClicked(context: Context, value: Boolean): Boolean {
        return setBoolean(context, PREFS_CLOSE_POPUP_WHEN_CLICKED, value)
    }

    fun setConfigInAppV2ServiceSyncTime(context: Context, value: Int): Boolean {
        return setInt(context, PREFS_CONFIG_INAPP_V2_SERVICE_SYNC_TIME, value)
    }

    fun setInAppApiURL(context: Context, value: String): Boolean {
        return setString(context, PREFS_INAPP_API_URL, value)
    }

    fun setInAppDismissForever(context: Context, value: String): Boolean {
        return setString(context, PREFS_INAPP_DISMISS_FOREVER, value)
    }

    fun setInAppEnabled(context: Context, value: Boolean): Boolean {
        return setBoolean(context, PREFS_INAPP_ENABLED, value)
    }

    fun setInAppShowOnce(context: Context, value: String): Boolean {
        return setString(context, PREFS_INAPP_SHOW_ONCE, value)
    }

    fun setInAppTimesClicked(context: Context, value: String): Boolean {
        return setString(context, PREFS_INAPP_TIMES_CLICKED, value)
    }

    fun setInAppTopicList(context: Context, value: String): Boolean {
        return setString(context, PREFS_INAPP_TOPIC_LIST, value)
    }

    fun setInAppWasShown(context: Context, value: String): Boolean {
        return setString(context, PREFS_INAPP_WAS_SHOWN, value)
    }

    fun setIntentActionDisabled(context: Context, value: Boolean): Boolean {
        return setBoolean(context, PREFS_INTENT_ACTION_DISABLED, value)
    }

}
