/*
 * Bridges JavaScript in an in-app web page to native handling for one InApp. The page reports
 * action clicks and form submissions as JSON strings. These are parsed, checked through the in-app
 * utilities, sent as events, and reported to the optional ShowInAppCallback. With no callback,
 * results and failures are dropped silently.
 */
package com.oblazo.android.inapp.interfaces

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface

import com.oblazo.android.commons.models.CoreAction
import com.oblazo.android.inapp.Utils.EventUtils
import com.oblazo.android.inapp.Utils.InAppFormUtils
import com.oblazo.android.inapp.Utils.InAppUtils
import com.oblazo.android.inapp.callbacks.ShowInAppCallback
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppAction
import com.oblazo.android.inapp.models.InAppForm

import org.json.JSONException
import org.json.JSONObject

open class WebAppInterface(private val context: Context, private val inApp: InApp, private val show: ShowInAppCallback?) {

    /**
     * Called when user click on an action of inApp
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    open fun onClick(actionString: String?) {
        if(actionString != null) {
            // The payload must be a JSON object with an "action" key; a malformed string or a
            // missing key throws JSONException out of onClick before any callback runs.
            val inAppAction = InAppAction(JSONObject(actionString).get("action"))
            val intent: Intent? = inAppAction.getIntent(context)
            val isAppAction: Boolean = inAppAction.type == CoreAction.Type.APP
            val inAppWasClicked: Boolean =
                InAppUtils.inAppWasClicked(context, inApp, inAppAction, intent, isAppAction)
            // A true result fires both didClicked overloads in order, the no-argument one first; a
            // false result is reported through onFail keyed by the in-app id.
            if(inAppWasClicked) {
                show?.didClicked()
                show?.didClicked(inApp, inAppAction)
            } else {
                show?.onFail("${inApp.getInAppId()}", null, "WebAppInterface inAppWasClicked error")
            }
        } else {
            show?.onFail("${inApp.getInAppId()}", null, "WebAppInterface no action")
        }
    }

    /**
     * Called when user submit a inApp form
     */
    @JavascriptInterface
    fun submit(formOptionsString: String?, jsonForm: String?, jsonCustomer: String?) {
        // A null options string skips everything, including the customer data, and no callback is
        // made.
        if(formOptionsString != null) {
            try {
                val formOptions = InAppForm(JSONObject(formOptionsString))
                // Without a form payload the form is neither validated nor reported; the
                // customer part below still runs.
                jsonForm?.let { json ->
                    val error = InAppFormUtils.checkFieldsForm(formOptions, JSONObject(json))
                    if (error.isNotEmpty()) {
                        show?.didFormError(inApp, error)
                        // This return leaves submit itself, because let is inline, so a form that
                        // fails the field check also sends no customer data.
                        return
                    }
                    EventUtils.sendEventForm(context, inApp, JSONObject(json))
                    show?.didFormSubmit(inApp)
                }

                jsonCustomer?.let { jsonCustomerString ->
                    if (JSONObject(jsonCustomerString).length() > 0) {
                        EventUtils.sendEventFormToCustomer(context, JSONObject(jsonCustomerString))
                    }
                }

            } catch (e: JSONException) {
                // A parse failure ends submit here with only a stack trace: later steps do not run
                // and no callback fires.
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun showToast(toast: String) {
        Log.e("test oblazo", toast)
    }
}
