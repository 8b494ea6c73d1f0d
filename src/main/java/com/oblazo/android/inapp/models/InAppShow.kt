package com.oblazo.android.inapp.models

import java.io.Serializable

import org.json.JSONObject

/**
 * Model that stores the InApp showed values.
 *
 * @property timesShowed Times that the InApp was showed.
 * @property timesClicked Times that click to the InApp.
 * @property wasDismissed Indicates if the InApp never must show again.
 *
 * @constructor Create the values with optional counters, zero and false by default.
 */
class InAppShow(
    timesShowed: Int = 0,
    timesClicked: Int = 0,
    wasDismissed: Boolean = false
) : Serializable {

    /**
     * Keys for the stored counters. INAPP_SHOW is public so other code can refer to where this
     * record is kept.
     */
    companion object {
        const val TIMES_SHOWED = "timesShowed"
        const val TIMES_CLICKED = "timesClicked"
        const val WAS_DISMISSED = "wasDismissed"
        const val INAPP_SHOW = "inAppShow"
    }

    /**
     * Attribute with the times showed InApp.
     */
    var timesShowed = timesShowed

    /**
     * Attribute with the times the user click the InApp.
     */
    var timesClicked = timesClicked

    /**
     * Attribute that indicates if user click in the InApp to dismiss this.
     */
    var wasDismissed = wasDismissed

    /**
     * Constructor of the InApp with specific values.
     *
     * @param jsonString <String> JSON with specific values to the InApp.
     */
    constructor(jsonString: String) : this() {
        // An empty string gives zero counts and not dismissed. Any other text must be valid JSON,
        // or the JSONObject constructor throws JSONException, which this constructor does not
        // catch.
        if (jsonString != "") {
            val json = JSONObject(jsonString)
            // Missing keys keep their defaults, so older records without a counter still load.
            if (json.has(TIMES_SHOWED)) {
                this.timesShowed = json.getInt(TIMES_SHOWED)
            }
            if (json.has(TIMES_CLICKED)) {
                this.timesClicked = json.getInt(TIMES_CLICKED)
            }
            if (json.has(WAS_DISMISSED)) {
                this.wasDismissed = json.getBoolean(WAS_DISMISSED)
            }
        }
    }

    /**
     * Method to parse the attributes of the InApp to a readeable JSON
     *
     * @return JSONObject with the attributes with specific values of the InApp
     */
    fun toJson(): JSONObject {
        // All three keys are always written, defaults included, so the result parses back to the
        // same values through the string constructor.
        val json = JSONObject()
        json.put(TIMES_SHOWED, this.timesShowed)
        json.put(TIMES_CLICKED, this.timesClicked)
        json.put(WAS_DISMISSED, this.wasDismissed)
        return json
    }

    /**
     * Method to parse the JSON with the InApp values to String.
     *
     * @return String with JSON model of the InApp.
     */
    override fun toString(): String {
        return this.toJson().toString()
    }
}
