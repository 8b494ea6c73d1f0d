/*
 * Builds a push action by passing any object to CoreAction's constructor, which is declared to
 * throw JSONException.
 */
package com.oblazo.android.commons.models

import org.json.JSONException

open class CorePushAction @Throws(JSONException::class) constructor(val obj: Any?) : CoreAction(obj){

    companion object {
        const val ACTION = "action"
    }
}
