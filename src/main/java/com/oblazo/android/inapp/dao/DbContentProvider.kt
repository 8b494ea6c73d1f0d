/*
 * Wraps one open SQLiteDatabase and forwards query, insert, update, delete and raw SQL calls to it
 * unchanged. Subclasses supply cursorToEntity to turn a cursor row into their own type T. Every
 * call uses the same mDb.
 */
package com.oblazo.android.inapp.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

abstract class DbContentProvider<T>(db: SQLiteDatabase) {

    var mDb: SQLiteDatabase

    init {
        mDb = db
    }

    fun query(tableName: String, columns: Array<String>): Cursor {
        // Passing null for selection, grouping, ordering and limit returns every row in the table.
        return mDb.query(tableName, columns, null, null, null, null, null)
    }

    fun query(tableName: String, columns: Array<String>, selection: String, selectionArgs: Array<String>?, groupBy: String?, having: String?, limit: String?): Cursor {
        return mDb.query(tableName, columns, selection, selectionArgs, groupBy, having, limit)
    }

    protected abstract fun cursorToEntity(cursor: Cursor): T

    fun delete(tableName: String, selection: String?, selectionArgs: Array<String>?): Int {
        // A null selection deletes every row, and the return value is the number of rows removed.
        return mDb.delete(tableName, selection, selectionArgs)
    }

    fun insert(tableName: String, values: ContentValues): Long {
        // SQLite returns the new row id, or -1 when the insert fails.
        return mDb.insert(tableName, null, values)
    }

    fun rawQuery(sql: String, selectionArgs: Array<String>): Cursor {
        return mDb.rawQuery(sql, selectionArgs)
    }

    fun update(tableName: String, values: ContentValues, selection: String, selectionArgs: Array<String>?): Int {
        return mDb.update(tableName, values, selection, selectionArgs)
    }
}
