/*
 * Declares the in-app storage operations: adding, updating, deleting stored in-apps or the whole
 * table, and looking them up by code or id.
 */
package com.oblazo.android.inapp.dao

import com.oblazo.android.inapp.models.InApp

interface IInAppDao
{
    //Insert
    fun addNewInApp(inApp: InApp): Boolean

    //Update
    fun updateInAppField(inApp: InApp): Int

    //Delete
    fun deleteInApp(inApp: InApp?): Boolean
    fun deleteInAppIfOldVersion(inApp: InApp?): Boolean
    fun deleteInAppDatabase(): Int

    //Find InApp
    fun fetchAllInApp(): List<InApp?>?
    fun searchInApp(code: String): InApp?
    fun searchInAppWithInAppId(inAppId: Int): InApp?
    fun fetchInApp(): InApp?
}
