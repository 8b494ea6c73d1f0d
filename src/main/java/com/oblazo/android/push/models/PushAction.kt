/*
 * Push-specific action that passes any raw JSON value straight to CorePushAction.
 */
package com.oblazo.android.push.models

import com.oblazo.android.commons.models.CorePushAction
import org.json.JSONException

class PushAction @Throws(JSONException::class) constructor(obj: Any?) : CorePushAction(obj) {

    companion object{
        const val ACTION = "action"
    }

}
