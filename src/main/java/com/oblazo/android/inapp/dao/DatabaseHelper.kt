/*
 * Opens the in-app SQLite database with its name and version. A fresh install runs the
 * table-creation script, and an upgrade runs migration statements chosen by the target version.
 */
package com.oblazo.android.inapp.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DatabaseHelper internal constructor(context: Context) : SQLiteOpenHelper(context, InAppDatabase.DATABASE_NAME, null, InAppDatabase.DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(InAppSchema.INAPP_TABLE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        Log.w(InAppDatabase.TAG, "Upgrading database from version $oldVersion to $newVersion which destroys all old data")
        // No statements run when the database is missing or the version did not rise.
        if (db != null && oldVersion < newVersion) {
            when (newVersion) {
                // Only a target version of 2 runs statements: it adds the text columns filters and
                // name to the inApp table.
                2 -> {
                    db.execSQL("ALTER TABLE inApp ADD COLUMN filters TEXT;")
                    db.execSQL("ALTER TABLE inApp ADD COLUMN name TEXT;")
                }
            }
        }
    }
}
