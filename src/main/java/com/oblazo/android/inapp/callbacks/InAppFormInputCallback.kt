/*
 * Reports a form input check: success, or every error found.
 */
package com.oblazo.android.inapp.callbacks

import com.oblazo.android.inapp.models.InAppErrorModel

import java.util.ArrayList

abstract class InAppFormInputCallback {
    abstract fun onSuccess()
    abstract fun onFail(errorList: ArrayList<InAppErrorModel>)
}
