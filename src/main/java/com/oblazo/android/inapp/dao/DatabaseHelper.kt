package com.oblazo.android.inapp.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * Schema version 2. Raising this number requires a matching branch in onUpgrade.
 */
class DatabaseHelper internal constructor(context: Context) : SQLiteOpenHelper(context, "inAppDatabase.db", null, 2) {
    override fun onCreate(db: SQLiteDatabase?) {
        // Fresh installs get filters and name here, so they never pass through onUpgrade.
        db?.execSQL("\n           CREATE TABLE IF NOT EXISTS\n            inApp (\n                inAppId NUMBER,\n                created_at TEXT,\n                updated_at TEXT,\n                lastVersionId NUMBER,\n                showOnce NUMBER,\n                renewalTime TEXT,\n                createdTime TEXT,\n                expiredTime TEXT,\n                timesShowed NUMBER,\n                timesClicked NUMBER,\n                contentUrl TEXT,\n                showTime NUMBER,\n                numberOfShows NUMBER,\n                numberOfClicks NUMBER,\n                dismissForever NUMBER,\n                version NUMBER,\n                code TEXT,\n                width NUMBER,\n                height NUMBER,\n                wasDismissed NUMBER,\n                layout TEXT,\n                action TEXT,\n                customData TEXT,\n                filters TEXT,\n                name TEXT\n            )\n            ")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        Log.w("InAppDatabase", "Upgrading database from version $oldVersion to $newVersion which destroys all old data")
        // Only databases first created at version 1 reach the version-2 branch, which adds the two
        // columns missing from that schema.
        if (db != null && oldVersion < newVersion) {
            when (newVersion) {
                2 -> {
                    db.execSQL("ALTER TABLE inApp ADD COLUMN filters TEXT;")
                    db.execSQL("ALTER TABLE inApp ADD COLUMN name TEXT;")
                }
            }
        }
    }
}
