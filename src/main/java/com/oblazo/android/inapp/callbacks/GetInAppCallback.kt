/*
 * Receives the outcome of an in-app lookup: none found, found, or one of four reasons it is
 * withheld, with its error model.
 */
package com.oblazo.android.inapp.callbacks

import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppErrorModel

abstract class GetInAppCallback {
    abstract fun notFound()
    abstract fun didFound(inApp: InApp?)
    abstract fun didExpired(inApp: InApp?, errorModel: InAppErrorModel?)
    abstract fun didShowManyTimes(inApp: InApp?, errorModel: InAppErrorModel?)
    abstract fun didDismissForever(inApp: InApp?, errorModel: InAppErrorModel?)
    abstract fun didClickOut(inApp: InApp?, errorModel: InAppErrorModel?)
}
