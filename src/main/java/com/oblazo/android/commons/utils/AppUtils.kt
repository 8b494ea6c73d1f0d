package com.oblazo.android.commons.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

object AppUtils {

    /**
     * The meta-data of the app's manifest application entry.
     * @param context the context
     * @return the meta-data, null when there is none
     */
    fun getAppMetada(context: Context): Bundle? {
        return try {
            // Without GET_META_DATA the returned info never carries metaData, so this would always
            // answer null.
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
