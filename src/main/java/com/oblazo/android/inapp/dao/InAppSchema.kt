/*
 * Defines the inApp table: its name, its column names, the statement that creates it, and the
 * column list that InAppDao queries with. The create statement and INAPP_COLUMNS list the same 25
 * columns in the same order. The column constants are the shared names that InAppDao's writes and
 * its cursor lookups both depend on.
 */
package com.oblazo.android.inapp.dao

internal interface InAppSchema {
    companion object {

        /**
         * The create statement uses IF NOT EXISTS, so running it against an existing table does
         * nothing. It declares no primary key or unique column, so several rows may share an
         * inAppId or code.
         */
        const val INAPP_TABLE = "inApp"

        // InApp Table Columns
        const val COLUMN_INAPP_ID = "inAppId"
        /**
         * Written as local timestamps by InAppDao, created_at only on insert and updated_at on
         * every write. cursorToEntity does not map either one.
         */
        const val COLUMN_CREATED_AT = "created_at"
        const val COLUMN_UPDATED_AT = "updated_at"
        const val COLUMN_LAST_VERSION_ID = "lastVersionId"
        /**
         * Declared NUMBER, which SQLite gives numeric affinity; flag columns like this hold 0 or
         * 1.
         */
        const val COLUMN_SHOW_ONCE = "showOnce"
        const val COLUMN_RENEWAL_TIME = "renewalTime"
        const val COLUMN_CREATED_TIME = "createdTime"
        const val COLUMN_EXPIRED_TIME = "expiredTime"
        const val COLUMN_INAPP_SHOW_TIMES_SHOWED = "timesShowed"
        const val COLUMN_INAPP_SHOW_TIMES_CLICKED = "timesClicked"
        const val COLUMN_PROPERTIES_CONTENT_URL = "contentUrl"
        const val COLUMN_PROPERTIES_SHOWTIME = "showTime"
        const val COLUMN_PROPERTIES_NUMBER_OF_SHOWS = "numberOfShows"
        const val COLUMN_PROPERTIES_NUMBER_OF_CLICKS = "numberOfClicks"
        const val COLUMN_PROPERTIES_DISMISS_FOREVER = "dismissForever"
        const val COLUMN_VERSION = "version"
        /**
         * The key used by searchInApp and updateInAppField to find rows.
         */
        const val COLUMN_SCHEMA_CODE = "code"
        const val COLUMN_SCHEMA_WIDTH = "width"
        const val COLUMN_SCHEMA_HEIGHT = "height"
        const val COLUMN_WAS_DISMISSED = "wasDismissed"
        const val COLUMN_INAPP_LAYOUT = "layout"
        const val COLUMN_INAPP_ACTION = "action"
        /**
         * Text columns layout, action, customData and filters hold serialized JSON that InAppDao
         * parses with JSONObject when reading.
         */
        const val COLUMN_INAPP_CUSTOM_DATA = "customData"
        const val COLUMN_INAPP_FILTERS = "filters"
        const val COLUMN_NAME = "name"

        // Table Create Statements
        // InApp table create statement
        const val INAPP_TABLE_CREATE = ("\n           CREATE TABLE IF NOT EXISTS\n" +
                "            " + INAPP_TABLE + " (\n" +
                "                " + COLUMN_INAPP_ID + " NUMBER,\n" +
                "                " + COLUMN_CREATED_AT + " TEXT,\n" +
                "                " + COLUMN_UPDATED_AT + " TEXT,\n" +
                "                " + COLUMN_LAST_VERSION_ID + " NUMBER,\n" +
                "                " + COLUMN_SHOW_ONCE + " NUMBER,\n" +
                "                " + COLUMN_RENEWAL_TIME + " TEXT,\n" +
                "                " + COLUMN_CREATED_TIME + " TEXT,\n" +
                "                " + COLUMN_EXPIRED_TIME + " TEXT,\n" +
                "                " + COLUMN_INAPP_SHOW_TIMES_SHOWED + " NUMBER,\n" +
                "                " + COLUMN_INAPP_SHOW_TIMES_CLICKED + " NUMBER,\n" +
                "                " + COLUMN_PROPERTIES_CONTENT_URL + " TEXT,\n" +
                "                " + COLUMN_PROPERTIES_SHOWTIME + " NUMBER,\n" +
                "                " + COLUMN_PROPERTIES_NUMBER_OF_SHOWS + " NUMBER,\n" +
                "                " + COLUMN_PROPERTIES_NUMBER_OF_CLICKS + " NUMBER,\n" +
                "                " + COLUMN_PROPERTIES_DISMISS_FOREVER + " NUMBER,\n" +
                "                " + COLUMN_VERSION + " NUMBER,\n" +
                "                " + COLUMN_SCHEMA_CODE + " TEXT,\n" +
                "                " + COLUMN_SCHEMA_WIDTH + " NUMBER,\n" +
                "                " + COLUMN_SCHEMA_HEIGHT + " NUMBER,\n" +
                "                " + COLUMN_WAS_DISMISSED + " NUMBER,\n" +
                "                " + COLUMN_INAPP_LAYOUT + " TEXT,\n" +
                "                " + COLUMN_INAPP_ACTION + " TEXT,\n" +
                "                " + COLUMN_INAPP_CUSTOM_DATA + " TEXT,\n" +
                "                " + COLUMN_INAPP_FILTERS + " TEXT,\n" +
                "                " + COLUMN_NAME + " TEXT\n" +
                "            )\n" +
                "            ")

        /**
         * Projection used by every InAppDao read. A column left out here keeps its InApp default,
         * because cursorToEntity maps only the columns present in the cursor.
         */
        val INAPP_COLUMNS = arrayOf(
            COLUMN_INAPP_ID,
            COLUMN_CREATED_AT,
            COLUMN_UPDATED_AT,
            COLUMN_LAST_VERSION_ID,
            COLUMN_SHOW_ONCE,
            COLUMN_RENEWAL_TIME,
            COLUMN_CREATED_TIME,
            COLUMN_EXPIRED_TIME,
            COLUMN_INAPP_SHOW_TIMES_SHOWED,
            COLUMN_INAPP_SHOW_TIMES_CLICKED,
            COLUMN_PROPERTIES_CONTENT_URL,
            COLUMN_PROPERTIES_SHOWTIME,
            COLUMN_PROPERTIES_NUMBER_OF_SHOWS,
            COLUMN_PROPERTIES_NUMBER_OF_CLICKS,
            COLUMN_PROPERTIES_DISMISS_FOREVER,
            COLUMN_VERSION,
            COLUMN_SCHEMA_CODE,
            COLUMN_SCHEMA_WIDTH,
            COLUMN_SCHEMA_HEIGHT,
            COLUMN_WAS_DISMISSED,
            COLUMN_INAPP_LAYOUT,
            COLUMN_INAPP_ACTION,
            COLUMN_INAPP_CUSTOM_DATA,
            COLUMN_INAPP_FILTERS,
            COLUMN_NAME
        )
    }
}
