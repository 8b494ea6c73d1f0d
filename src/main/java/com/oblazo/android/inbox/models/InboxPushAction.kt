/*
 * Passes an action value of any type unchanged to CorePushAction; ACTION names its JSON key.
 */
package com.oblazo.android.inbox.models

import com.oblazo.android.commons.models.CorePushAction

class InboxPushAction(obj: Any?) : CorePushAction(obj){
    companion object {
        const val ACTION = "action"
    }
}
