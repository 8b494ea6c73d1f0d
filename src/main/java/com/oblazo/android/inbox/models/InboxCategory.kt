/*
 * Reads a category's id, code and name from JSON. Each field stays null when its key is absent or
 * the JSON itself is null.
 */
package com.oblazo.android.inbox.models

import org.json.JSONException
import org.json.JSONObject

class InboxCategory @Throws(JSONException::class) constructor(json: JSONObject?) {

    /**
     * Keys match exactly as written: "ID" and "CODE" are upper case while "name" is lower case. A
     * non-numeric ID value makes getInt throw JSONException.
     */
    val ID: String = "ID"
    val CODE: String = "CODE"
    val NAME: String = "name"
    var id: Int? = null
    var code: String? = null
    var name: String? = null


    init {
        json?.apply {
            if (json.has(ID)) {
                id = json.getInt(ID)
            }

            if (json.has(CODE)) {
                code = json.getString(CODE)
            }

            if (json.has(NAME)) {
                name = json.getString(NAME)
            }
        }
    }
}
