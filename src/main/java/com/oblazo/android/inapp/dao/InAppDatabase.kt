package com.oblazo.android.inapp.dao

import android.content.Context

/**
 * This class controls all actions to use in InApp table in our Database
 */
internal class InAppDatabase(val context: Context) {
    /**
     * Stays null until open() succeeds in getting a writable database.
     */
    var mInAppDao: InAppDao? = null
    private var mDbHelper: DatabaseHelper? = null

    fun close() {
        if (mDbHelper != null) {
            mDbHelper?.close()
        }
    }

    /**
     * Opens the database and creates the InApp DAO on it
     */
    fun open(): InAppDatabase {
        // Every call creates a new helper, so call close() before opening again.
        mDbHelper = DatabaseHelper(context)
        val database = mDbHelper?.writableDatabase
        if (database != null) {
            mInAppDao = InAppDao(context, database)
        }
        return this
    }

    companion object {
        const val TAG = "InAppDatabase"

        // Database Info
        const val DATABASE_NAME = "inAppDatabase.db"
        const val DATABASE_VERSION = 2
    }
}
