/*
 * Maps in-app message records between InApp objects and rows of the inApp SQLite table, using the
 * insert, update, delete and query helpers of DbContentProvider. Writes go through
 * setContentValue, which rebuilds the shared initialValues; addNewInApp and updateInAppField then
 * pass it to super.insert or super.update through getContentValue, so the fill must happen right
 * before each write. Reads run a query over INAPP_COLUMNS, keep the cursor in the cursor field,
 * turn rows into InApp objects with cursorToEntity, and close the cursor before returning.
 * Booleans are stored as 0 or 1, and layout, action, custom data and filters are stored as JSON
 * text.
 */
package com.oblazo.android.inapp.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_CREATED_AT
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_CREATED_TIME
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_EXPIRED_TIME
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_INAPP_ACTION
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_INAPP_CUSTOM_DATA
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_INAPP_FILTERS
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_INAPP_ID
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_INAPP_LAYOUT
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_INAPP_SHOW_TIMES_CLICKED
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_INAPP_SHOW_TIMES_SHOWED
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_LAST_VERSION_ID
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_NAME
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_PROPERTIES_CONTENT_URL
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_PROPERTIES_DISMISS_FOREVER
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_PROPERTIES_NUMBER_OF_CLICKS
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_PROPERTIES_NUMBER_OF_SHOWS
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_PROPERTIES_SHOWTIME
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_RENEWAL_TIME
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_SCHEMA_CODE
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_SCHEMA_HEIGHT
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_SCHEMA_WIDTH
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_SHOW_ONCE
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_UPDATED_AT
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_VERSION
import com.oblazo.android.inapp.dao.InAppSchema.Companion.COLUMN_WAS_DISMISSED
import com.oblazo.android.inapp.dao.InAppSchema.Companion.INAPP_COLUMNS
import com.oblazo.android.inapp.dao.InAppSchema.Companion.INAPP_TABLE
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppAction
import com.oblazo.android.inapp.models.InAppFilters
import com.oblazo.android.inapp.models.InAppLayout

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

/**
 * The context is needed only to build InAppFilters when a row is read back. The database handle
 * goes to DbContentProvider, whose insert, update, delete and query methods every operation here
 * calls.
 */
internal class InAppDao(val context: Context, mDb: SQLiteDatabase) : DbContentProvider<InApp?>(mDb), IInAppDao,
    InAppSchema {
    /**
     * Holds the cursor from the most recent query. Each read method assigns it and then closes
     * that same cursor, so after any read it refers to a closed cursor.
     */
    private var cursor: Cursor? = null
    /**
     * Shared write buffer. setContentValue replaces it with a fresh ContentValues on each call, so
     * keys from an earlier entity never carry over into the next insert or update.
     */
    var initialValues: ContentValues = ContentValues()

    /**
     * Method that transforms a sql cursor into the corresponding InApp object
     *
     * @param cursor to transform
     * @return the InApp object or null if exception
     */
    override fun cursorToEntity(cursor: Cursor): InApp? {
        // Starts from the defaults of InApp.initialization(), so any column missing from the
        // cursor keeps that default value instead of failing.
        val inAppEntity = InApp.initialization()
        try {
            // Every column is read only if the cursor contains it (getColumnIndex returns -1 when
            // it does not), so a narrower projection still maps the columns that are present.
            if (cursor.getColumnIndex(COLUMN_INAPP_ID) != -1) {
                inAppEntity.inAppId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INAPP_ID))
            }
            if (cursor.getColumnIndex(COLUMN_CREATED_TIME) != -1) {
                inAppEntity.creationDate = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CREATED_TIME))
            }
            if (cursor.getColumnIndex(COLUMN_EXPIRED_TIME) != -1) {
                inAppEntity.expiredDate = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXPIRED_TIME))
            }
            if (cursor.getColumnIndex(COLUMN_LAST_VERSION_ID) != -1) {
                inAppEntity.lastVersionId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LAST_VERSION_ID))
            }
            if (cursor.getColumnIndex(COLUMN_SHOW_ONCE) != -1) {
                // Booleans are stored as integers, and any non-zero value reads as true.
                // setContentValue writes them back as 1 or 0.
                inAppEntity.isShowOnce = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SHOW_ONCE)) != 0
            }
            if (cursor.getColumnIndex(COLUMN_RENEWAL_TIME) != -1) {
                inAppEntity.cacheTtl = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RENEWAL_TIME))
            }
            if (cursor.getColumnIndex(COLUMN_INAPP_SHOW_TIMES_SHOWED) != -1) {
                val times = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INAPP_SHOW_TIMES_SHOWED))
                // The counts read here are the same values setContentValue writes, where a count
                // at or below zero is raised before storage.
                inAppEntity.inAppShow?.timesShowed = times
            }
            if (cursor.getColumnIndex(COLUMN_INAPP_SHOW_TIMES_CLICKED) != -1) {
                val columnIndex = cursor.getColumnIndexOrThrow(COLUMN_INAPP_SHOW_TIMES_CLICKED)
                inAppEntity.inAppShow?.timesClicked = cursor.getInt(columnIndex)
            }
            if (cursor.getColumnIndex(COLUMN_PROPERTIES_CONTENT_URL) != -1) {
                val columnIndex = cursor.getColumnIndexOrThrow(COLUMN_PROPERTIES_CONTENT_URL)
                inAppEntity.properties.contentUrl = cursor.getString(columnIndex)
            }
            if (cursor.getColumnIndex(COLUMN_PROPERTIES_SHOWTIME) != -1) {
                val columnIndex = cursor.getColumnIndexOrThrow(COLUMN_PROPERTIES_SHOWTIME)
                inAppEntity.properties.showTime = cursor.getInt(columnIndex)
            }
            if (cursor.getColumnIndex(COLUMN_PROPERTIES_NUMBER_OF_SHOWS) != -1) {
                val columnIndex = cursor.getColumnIndexOrThrow(COLUMN_PROPERTIES_NUMBER_OF_SHOWS)
                inAppEntity.properties.numberOfShows = cursor.getInt(columnIndex)
            }
            if (cursor.getColumnIndex(COLUMN_PROPERTIES_NUMBER_OF_CLICKS) != -1) {
                val columnIndex = cursor.getColumnIndexOrThrow(COLUMN_PROPERTIES_NUMBER_OF_CLICKS)
                inAppEntity.properties.numberOfClicks = cursor.getInt(columnIndex)
            }
            if (cursor.getColumnIndex(COLUMN_PROPERTIES_DISMISS_FOREVER) != -1) {
                val dismissForever = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROPERTIES_DISMISS_FOREVER))
                inAppEntity.properties.dismissForever = dismissForever != 0
            }
            if (cursor.getColumnIndex(COLUMN_VERSION) != -1) {
                inAppEntity.version = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_VERSION))
            }
            if (cursor.getColumnIndex(COLUMN_WAS_DISMISSED) != -1) {
                val isDismissed = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_WAS_DISMISSED))
                inAppEntity.inAppShow.wasDismissed = isDismissed != 0
            }
            // A NULL JSON column leaves the default in place. Text that JSONObject cannot parse
            // throws, which the catch below turns into a null result for the whole row.
            if (cursor.getColumnIndex(COLUMN_INAPP_LAYOUT) != -1) {
                val json = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INAPP_LAYOUT))
                if (json != null) {
                    inAppEntity.properties.layout = InAppLayout(JSONObject(json))
                }
            }
            if (cursor.getColumnIndex(COLUMN_INAPP_ACTION) != -1) {
                val json = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INAPP_ACTION))
                if (json != null) {
                    inAppEntity.properties.action = InAppAction(JSONObject(json))
                }
            }
            if (cursor.getColumnIndex(COLUMN_INAPP_CUSTOM_DATA) != -1) {
                val json = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INAPP_CUSTOM_DATA))
                if (json != null) {
                    // The raw JSON is kept on the entity, and each top-level key is also copied
                    // into the custom data map with its value read through getString. For example,
                    // {"a":"x","b":"y"} yields map entries a→x and b→y.
                    inAppEntity.setJsonCustomData(JSONObject(json))
                    var key: String
                    val iter = inAppEntity.getJsonCustomData().keys()
                    while (iter.hasNext()) {
                        key = iter.next()
                        inAppEntity.getCustomData().put(key, inAppEntity.getJsonCustomData().getString(key))
                    }
                }
            }
            if (cursor.getColumnIndex(COLUMN_SCHEMA_CODE) != -1) {
                val columnIndex = cursor.getColumnIndexOrThrow(COLUMN_SCHEMA_CODE)
                inAppEntity.schema.code = cursor.getString(columnIndex)
            }
            if (cursor.getColumnIndex(COLUMN_SCHEMA_WIDTH) != -1) {
                val columnIndex = cursor.getColumnIndexOrThrow(COLUMN_SCHEMA_WIDTH)
                inAppEntity.schema.width = cursor.getInt(columnIndex)
            }
            if (cursor.getColumnIndex(COLUMN_SCHEMA_HEIGHT) != -1) {
                val columnIndex = cursor.getColumnIndexOrThrow(COLUMN_SCHEMA_HEIGHT)
                inAppEntity.schema.height = cursor.getInt(columnIndex)
            }
            // Filters need the context to be rebuilt from their stored JSON.
            if (cursor.getColumnIndex(COLUMN_INAPP_FILTERS) != -1) {
                val json = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INAPP_FILTERS))
                if (json != null) {
                    inAppEntity.filters = InAppFilters(context, JSONObject(json))
                }
            }
            // A NULL name keeps the default name from initialization instead of overwriting it
            // with null.
            if (cursor.getColumnIndex(COLUMN_NAME) != -1) {
                val name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME))
                if (name != null) {
                    inAppEntity.name = name
                }
            }
        } catch (e: Exception) {
            // Any failure while mapping, such as bad JSON or a type mismatch, discards the partly
            // filled entity and returns null. fetchAllInApp skips such rows, and the single-row
            // reads return null.
            e.printStackTrace()
            return null
        }
        return inAppEntity
    }

    /**
     * Fills the content values with the fields of the given InApp
     *
     * @param inAppEntity inApp whose fields are stored
     * @param modeInsert whether the creation timestamp is also set
     */
    private fun setContentValue(
        inAppEntity: InApp,
        modeInsert: Boolean
    ) {
        // Rebuilding the buffer here makes setContentValue the required first step of every write.
        initialValues = ContentValues()
        // Timestamps are local wall-clock time with seconds and no zone offset. Locale.US keeps
        // the digits and separators the same on every device.
        val dateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // created_at is set only on insert. On update the key is absent, so the stored creation
        // stamp is left unchanged, while updated_at is refreshed on every write.
        if (modeInsert) {
            initialValues.put(COLUMN_CREATED_AT, dateFormat.format(System.currentTimeMillis()))
        }
        initialValues.put(COLUMN_UPDATED_AT, dateFormat.format(System.currentTimeMillis()))
        initialValues.put(COLUMN_INAPP_ID, inAppEntity.inAppId)
        // Nullable fields are put only when set. On insert a missing key leaves the column NULL;
        // on update it leaves the stored value unchanged, so a null field cannot clear a column.
        if (inAppEntity.creationDate != null) {
            initialValues.put(COLUMN_CREATED_TIME, inAppEntity.creationDate)
        }
        if (inAppEntity.expiredDate != null) {
            initialValues.put(COLUMN_EXPIRED_TIME, inAppEntity.expiredDate)
        }
        initialValues.put(COLUMN_LAST_VERSION_ID, inAppEntity.lastVersionId)
        initialValues.put(COLUMN_SHOW_ONCE, if (inAppEntity.isShowOnce) 1 else 0)
        if (inAppEntity.cacheTtl != null) {
            initialValues.put(COLUMN_RENEWAL_TIME, inAppEntity.cacheTtl)
        }
        // The shown-count is never stored as zero: a count of 0 is raised to 1 on the entity
        // itself before storage, and a missing inAppShow stores 1.
        if (inAppEntity.inAppShow?.timesShowed != null) {
            if (inAppEntity.inAppShow?.timesShowed!! <= 0) {
                inAppEntity.inAppShow?.timesShowed = inAppEntity.inAppShow?.timesShowed!! + 1
            }
            initialValues.put(
                COLUMN_INAPP_SHOW_TIMES_SHOWED,
                inAppEntity.inAppShow?.timesShowed
            )
        } else {
            initialValues.put(COLUMN_INAPP_SHOW_TIMES_SHOWED, 1)
        }
        if (inAppEntity.inAppShow != null) {
            initialValues.put(COLUMN_INAPP_SHOW_TIMES_CLICKED, inAppEntity.inAppShow!!.timesClicked)
        }
        if (inAppEntity.properties.contentUrl != null) {
            initialValues.put(COLUMN_PROPERTIES_CONTENT_URL, inAppEntity.properties.contentUrl)
        }
        initialValues.put(COLUMN_PROPERTIES_SHOWTIME, inAppEntity.properties.showTime)
        initialValues.put(COLUMN_PROPERTIES_NUMBER_OF_SHOWS, inAppEntity.properties.numberOfShows)
        initialValues.put(COLUMN_PROPERTIES_NUMBER_OF_CLICKS, inAppEntity.properties.numberOfClicks)
        initialValues.put(COLUMN_VERSION, inAppEntity.version)
        if (inAppEntity.schema.code != null) {
            initialValues.put(COLUMN_SCHEMA_CODE, inAppEntity.schema.code)
        }
        initialValues.put(COLUMN_SCHEMA_WIDTH, inAppEntity.schema.width)
        initialValues.put(COLUMN_SCHEMA_HEIGHT, inAppEntity.schema.height)
        initialValues.put(
            COLUMN_PROPERTIES_DISMISS_FOREVER,
            if (inAppEntity.properties.dismissForever) 1 else 0
        )
        initialValues.put(COLUMN_WAS_DISMISSED, if (inAppEntity.inAppShow.wasDismissed) 1 else 0)
        if (inAppEntity.properties.layout != null) {
            initialValues.put(
                COLUMN_INAPP_LAYOUT,
                inAppEntity.properties.layout.toString()
            )
        }
        if (inAppEntity.properties.action != null) {
            initialValues.put(
                COLUMN_INAPP_ACTION,
                inAppEntity.properties.action.toString()
            )
        }
        // Custom data is stored as the JSON object's text; cursorToEntity parses it back and
        // rebuilds the map from it.
        if (inAppEntity.getJsonCustomData() != null) {
            initialValues.put(COLUMN_INAPP_CUSTOM_DATA, inAppEntity.getJsonCustomData().toString())
        }
        if (inAppEntity.filters != null) {
            initialValues.put(COLUMN_INAPP_FILTERS, inAppEntity.filters.toString())
        }
        if (inAppEntity.name != null) {
            initialValues.put(COLUMN_NAME, inAppEntity.name)
        }
    }

    /**
     * Fills the buffer in insert mode so created_at is set, then reports success when the value
     * returned by the insert is positive.
     */
    override fun addNewInApp(inApp: InApp): Boolean {
        setContentValue(inApp, true)
        return super.insert(INAPP_TABLE, getContentValue()) > 0
    }

    /**
     * Removes every row whose inAppId equals the given entity's id, returning true when the delete
     * reports at least one row.
     */
    override fun deleteInApp(inApp: InApp?): Boolean {
        return super.delete(INAPP_TABLE, COLUMN_INAPP_ID + "=" + inApp?.inAppId, null) > 0
    }

    /**
     * With no where clause every row of the table is targeted. The value is passed back from the
     * delete unchanged.
     */
    override fun deleteInAppDatabase(): Int {
        return super.delete(INAPP_TABLE, null, null)
    }

    /**
     * Deletes the row with this inAppId only when its stored version is at or below the entity's
     * inAppVersion. For example, with stored version 3, an inAppVersion of 3 or 4 deletes the row,
     * and 2 leaves it.
     */
    override fun deleteInAppIfOldVersion(inApp: InApp?): Boolean {
        return super.delete(
            INAPP_TABLE,
            COLUMN_INAPP_ID + "=" + inApp?.inAppId.toString() + " AND " + COLUMN_VERSION + " <= " + inApp?.inAppVersion,
            null
        ) > 0
    }

    /**
     * Collects every row in query order. Rows that cursorToEntity cannot map are left out, so the
     * list can be shorter than the table.
     */
    override fun fetchAllInApp(): List<InApp> {
        val ret = ArrayList<InApp>()
        val c = super.query(INAPP_TABLE, INAPP_COLUMNS)
        cursor = c
        if (c != null) {
            // moveToFirst is false on an empty result, which skips the loop and returns an empty
            // list.
            if (c.moveToFirst()) {
                do {
                    val inAppEntity = cursorToEntity(
                        c
                    )
                    if (inAppEntity != null) {
                        ret.add(
                            inAppEntity
                        )
                    }
                } while (c.moveToNext())
            }
            c.close()
        }
        return ret
    }

    /**
     * Maps only the first row of the unfiltered query and ignores the rest; a null cursor gives
     * null.
     */
    override fun fetchInApp(): InApp? {
        val c = super.query(INAPP_TABLE, INAPP_COLUMNS)
        cursor = c
        var ret: InApp? = null
        if (c != null) {
            c.moveToFirst()
            ret = cursorToEntity(c)
            c.close()
        }
        return ret
    }

    /**
     * Returns the buffer as left by the last setContentValue call, which is what addNewInApp and
     * updateInAppField pass on.
     */
    fun getContentValue(): ContentValues {
        return initialValues
    }

    /**
     * Looks up by schema code, passed as a bound selection argument. Only the first matching row
     * is mapped, and no match gives null.
     */
    override fun searchInApp(code: String): InApp? {
        val c = super.query(INAPP_TABLE, INAPP_COLUMNS, COLUMN_SCHEMA_CODE + "=?", arrayOf(code), null, null, null)
        cursor = c
        var ret: InApp? = null
        if (c != null) {
            c.moveToFirst()
            // The count check keeps cursorToEntity from running on an empty result.
            if (c.count > 0) {
                ret = cursorToEntity(c)
            }
            c.close()
        }
        return ret
    }

    /**
     * Same first-match lookup as searchInApp, but keyed on inAppId.
     */
    override fun searchInAppWithInAppId(id: Int): InApp? {
        val c = super.query(INAPP_TABLE, INAPP_COLUMNS, "$COLUMN_INAPP_ID='$id'", null, null, null, null)
        cursor = c
        var ret: InApp? = null
        if (c != null) {
            c.moveToFirst()
            if (c.count > 0) {
                ret = cursorToEntity(c)
            }
            c.close()
        }
        return ret
    }

    /**
     * Matches rows by schema code, not by inAppId, so every row with that code gets the same
     * values. Fills the buffer in update mode, which keeps created_at and refreshes updated_at,
     * and returns the update's result.
     */
    override fun updateInAppField(inApp: InApp): Int {
        setContentValue(inApp, false)
        return super.update(
            INAPP_TABLE,
            getContentValue(),
            COLUMN_SCHEMA_CODE + "=?",
            arrayOf(inApp.schema.code.toString())
        )
    }
}
