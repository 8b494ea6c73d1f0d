/*
 * Reports that an in-app may show, or why not.
 */
package com.oblazo.android.inapp.callbacks

abstract class InAppWasShownCallback {
    abstract fun onSuccess()
    abstract fun didExpired()
    abstract fun didShownManyTimes()
    abstract fun didClickedManyTimes()
}
