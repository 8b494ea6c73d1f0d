/*
 * Reads the in-app section of an application configuration JSON into flags and persists the
 * service sync time to preferences. Later it applies the cache-clearing instructions to the local
 * in-app database. The constructor only parses; nothing is deleted until updateCache is called.
 * updateCache uses clearCacheAll and clearCacheList as they stand at that moment, so changes made
 * to those properties in between take effect.
 */
package com.oblazo.android.inapp.models

import android.content.Context

import com.oblazo.android.commons.models.CoreApplication
import com.oblazo.android.inapp.Utils.InAppPreferenceUtils
import com.oblazo.android.inapp.dao.InAppDatabase

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class InAppApplication(context: Context, json: JSONObject?, fromCache: Boolean): CoreApplication(context, json, fromCache) {

    /**
     * Kept so updateCache can open the database after construction.
     */
    private val context: Context = context
    /*##########################################################################
    ##############################    PROPERTIES    ##############################
    ##########################################################################*/
    var enabled:Boolean = false
    /**
     * When true, updateCache wipes every stored in-app and ignores clearCacheList.
     */
    var clearCacheAll:Boolean = false
    var clearCacheList: JSONArray? = null
    var inAppServiceSyncTime: Int = 0

    companion object {
        const val JSON_INAPP: String = "inapp"
        const val JSON_ENABLED: String = "enabled"
        const val JSON_CLEAR_CACHE_ALL: String = "clearCacheAll"
        const val JSON_CLEAR_CACHE_LIST: String = "clearCacheList"
        const val JSON_SERVICE_SYNC_TIME = "serviceSyncTime"
    }

    /*##########################################################################
    #############################    CONSTRUCTOR    ##############################
    ##########################################################################*/
    init {
        // Keys are read one after another inside a single try, so a value of the wrong type stops
        // parsing there. For example, a non-boolean "enabled" throws and leaves clearCacheAll,
        // clearCacheList and inAppServiceSyncTime at their defaults, and the sync time is not
        // persisted.
        try {
            json?.let {
                if (it.has(JSON_INAPP)) {
                    val inApp = it.getJSONObject(JSON_INAPP)
                    if (inApp.has(JSON_ENABLED)) {
                        this.enabled = inApp.getBoolean(JSON_ENABLED)
                    }
                    if (inApp.has(JSON_CLEAR_CACHE_ALL)) {
                        this.clearCacheAll = inApp.getBoolean(JSON_CLEAR_CACHE_ALL)
                    }
                    if (inApp.has(JSON_CLEAR_CACHE_LIST)) {
                        this.clearCacheList = inApp.getJSONArray(JSON_CLEAR_CACHE_LIST)
                    }
                }
                // The sync time is read from the top level of the JSON, beside the "inapp" object
                // rather than inside it, and is saved to preferences during construction.
                if (it.has(JSON_SERVICE_SYNC_TIME)) {
                    this.inAppServiceSyncTime = it.getInt(JSON_SERVICE_SYNC_TIME)
                    InAppPreferenceUtils.setConfigInAppV2ServiceSyncTime(context, this.inAppServiceSyncTime)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /*##########################################################################
    ################################    PUBLIC    #############################
    ##########################################################################*/
    fun updateCache(): Int {
        val inAppDataBase = InAppDatabase(context).open()
        var deletedRows = 0
        try {
            if (this.clearCacheAll) {
                // When mInAppDao is null nothing is deleted and the count stays 0.
                deletedRows = inAppDataBase.mInAppDao?.deleteInAppDatabase() ?: 0
            } else {
                this.clearCacheList?.let {
                    run {
                        if (it.length() > 0) {
                            val clearCacheListLength = it.length()
                            for (index in 0 until clearCacheListLength) {
                                // Entries that are not JSON objects are skipped; each object is
                                // rebuilt as an InApp from its string form.
                                if (it.get(index) is JSONObject) {
                                    val clearInApp = InApp(it.get(index).toString())
                                    // Entries whose id is 0 are ignored. A nonzero version deletes
                                    // through deleteInAppIfOldVersion, while version 0 uses
                                    // deleteInApp instead.
                                    if (clearInApp.getInAppId() != 0) {
                                        if (clearInApp.getInAppVersion() != 0) {
                                            inAppDataBase.mInAppDao
                                                ?.deleteInAppIfOldVersion(clearInApp)
                                        } else {
                                            inAppDataBase.mInAppDao?.deleteInApp(clearInApp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Closing in finally releases the database even when a delete throws.
            inAppDataBase.close()
        }
        return deletedRows
    }
}
