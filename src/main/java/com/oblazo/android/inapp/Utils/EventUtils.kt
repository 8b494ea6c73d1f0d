package com.oblazo.android.inapp.Utils

import android.content.Context
import com.oblazo.android.commons.utils.Utils
import com.oblazo.android.inapp.api.InAppClient
import com.oblazo.android.inapp.api.request.EventInAppRequest
import com.oblazo.android.inapp.api.request.InAppFormRequest
import com.oblazo.android.inapp.models.InApp
import java.util.UUID
import org.json.JSONObject

object EventUtils {

    /**
     * Generate random id
     */
    fun generateId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Send print event when the inapp is showed
     * @param context Context
     * @param inApp InApp object to send the event
     */
    fun sendEventPrint(context: Context, inApp: InApp) {
        val eventInAppRequest = EventInAppRequest(context)
        eventInAppRequest.setInAppId(inApp.inAppId)
        eventInAppRequest.setVersion(inApp.version)
        InAppClient.postEventPrintRequest(eventInAppRequest)
    }

    /**
     * Send click event when the inapp is clicked
     * @param context Context
     * @param inApp InApp object to send the event
     */
    fun sendEventClick(context: Context, inApp: InApp?) {
        inApp?.let {
            val eventInAppRequest = EventInAppRequest(context)
            eventInAppRequest.setInAppId(it.inAppId)

            var actionId: Int? = null
            // actionId stays null unless both the action and its actionId are set.
            if (it.properties?.action != null && it.properties?.action?.actionId != null) {
                actionId = inApp.properties.action?.actionId
            }
            // Only a non-negative actionId is copied; a null or negative one leaves the request's
            // actionId at its default.
            if (actionId != null && inApp.properties.action?.actionId!! >= 0) {
                eventInAppRequest.setActionId(it.properties.action?.actionId!!)
            }
            eventInAppRequest.setVersion(inApp.version)
            InAppClient.postEventClickRequest(eventInAppRequest)
        }
    }

    /**
     * Send form data
     * @param context Context
     * @param inApp InApp object to send the event
     * @param jsonForm json form data
     */
    fun sendEventForm(context: Context, inApp: InApp?, jsonForm: JSONObject?) {
        inApp?.let {
            // The form request is built and posted even when jsonForm is null; only a null inApp
            // skips the call.
            val request = InAppFormRequest(context, inApp, jsonForm)

            InAppClient.postEventForm(request)
        }
    }

    /**
     * Send form data to customer fields
     * @param context Context
     * @param json data to send to customer fields
     */
    fun sendEventFormToCustomer(context: Context, json: JSONObject) {
        val oblazoClass =
            Utils.isImplementedClass("com.oblazo.android.Oblazo")
        val customerCallbacks =
            Utils.isImplementedClass("com.oblazo.android.customer.callbacks.CustomerCallback")

        try {
            // Both classes are looked up by name and either may be absent at runtime; when either
            // is null the form data is dropped without any call or error.
            if (oblazoClass != null && customerCallbacks != null) {

                // The method is resolved by its exact name and parameter list (Context,
                // JSONObject, CustomerCallback), so a change to that signature makes this lookup
                // throw and the exception is only printed.
                val getValueToCustomers = oblazoClass.getDeclaredMethod(
                    "assignOrUpdateValueToCustomerFields", Context::class.java,
                    JSONObject::class.java, customerCallbacks
                )
                // objectInstance is non-null only when the class is a Kotlin object; otherwise the
                // method is invoked with a null receiver.
                val obj = oblazoClass.kotlin.objectInstance
                // The callback argument is passed as null, so no result or failure of the customer
                // update reaches this code.
                getValueToCustomers.invoke(obj, context, json, null)

            }
        } catch (ev: Exception) {
            ev.printStackTrace()
        }
    }
}
