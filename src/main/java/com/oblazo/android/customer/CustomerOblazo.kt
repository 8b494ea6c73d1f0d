package com.oblazo.android.customer

import android.content.Context

import com.oblazo.android.commons.models.Channel
import com.oblazo.android.customer.api.CustomerClient
import com.oblazo.android.customer.api.requests.CustomerRequest
import com.oblazo.android.customer.callbacks.CustomerCallback
import com.oblazo.android.customer.callbacks.CustomerFieldCallback

import java.util.ArrayList

import org.json.JSONObject

/**
 * Class that manages the external_id customer api services and it's callbacks.
 *
 */
object CustomerOblazo {

    /**
     * To delete the values assigned to the properties. If it is associated with company field names list you will delete custom fields.
     * This method is asynchronous to prevent it from blocking the UI. The result is delivered to a callback method implemented in the customerCallback parameter.
     * @param context the app context
     * @param fieldNames Array of strings for names of company or custom fields
     * @param customerCallback Customer callback indicates if it can access or not to the customer data.
     */
    fun deleteValuesFromCustomerFields(
        context: Context,
        fieldNames: ArrayList<String>,
        customerCallback: CustomerCallback?
    ) {
        // The list is handed over as is; an empty list still produces a request and nothing here
        // filters duplicate names.
        val request = CustomerRequest(context).apply {
            setFieldNames(fieldNames)
        }
        CustomerClient.deleteCustomerField(request, customerCallback)
    }
    /**
     * To get the customer data. This method is asynchronous to prevent it from blocking the UI. The result is delivered to a callback method implemented in the customerCallback parameter.
     * @param context the app context
     * @param customerCallback Customer callback indicates if it can access or not to the customer data.
     */
    fun getCustomer(
        context: Context,
        customerCallback: CustomerCallback?
    ) {
        // No fields are set on the request, so whatever the request carries by default identifies
        // the customer to fetch.
        val request = CustomerRequest(context)
        CustomerClient.getCustomer(request, customerCallback)
    }
    /**
     * To get the information for each of the requested fields. The field names are only set on the request when fieldNames is not null.
     * This method is asynchronous to prevent it from blocking the UI. The result is delivered to a callback method implemented in the customerFieldCallback parameter.
     * @param context the app context
     * @param fieldNames Array of strings for names of company or custom fields
     * @param customerFieldCallback Customer field callback indicates if it can access or not to the customer data.
     */
    fun getCustomerInformation(
        context: Context,
        fieldNames: ArrayList<String>?,
        customerFieldCallback: CustomerFieldCallback?
    ) {
        // A null fieldNames leaves the request's own default in place instead of overwriting it
        // with null.
        val request = CustomerRequest(context).apply {
            if (fieldNames != null) {
                setFieldNames(fieldNames)
            }
        }
        // The field call reports through a CustomerFieldCallback rather than a CustomerCallback,
        // so results arrive on a different callback type than the other calls here.
        CustomerClient.getCustomerField(request, customerFieldCallback)
    }
    /**
     * To link a new external_id to the app
     * This method is asynchronous to prevent it from blocking the UI. The result is delivered to a callback method implemented in the customerCallback parameter.
     * @param context the app context
     * @param channel Channel with external_id identifier and app key
     * @param customerCallback Customer callback indicates if it can access or not to the customer data.
     */
    fun link(
        context: Context,
        channel: Channel,
        customerCallback: CustomerCallback?
    ) {
        // Link and unlink build the same request with only the channel set; the only difference
        // between them is the HTTP verb used later.
        val request = CustomerRequest(context).apply {
            setChannel(channel)
        }
        CustomerClient.postCustomerLink(request, customerCallback)
    }
    /**
     * To send a custom event related to a timeline
     * This method is asynchronous to prevent it from blocking the UI. The result is delivered to a callback method implemented in the customerCallback parameter.
     * @param context the app context
     * @param eventCode Custom event code related in your timeline
     * @param customData JSONObject with custom data that can be stored in your customer data
     * @param customerCallback Customer callback indicates if it can access or not to the customer data.
     */
    fun sendCustomEvent(
        context: Context,
        eventCode: String,
        customData: JSONObject,
        customerCallback: CustomerCallback?
    ) {
        // The event code goes into the eventType property, so the name used by the request differs
        // from the public parameter name.
        val request = CustomerRequest(context).apply {
            setEventType(eventCode)
            setCustomData(customData)
        }
        // Sending an event also needs a valid app key, not only an external id, or the callback
        // gets a failure without any network call.
        CustomerClient.postCustomJourneyEvent(request, customerCallback)
    }
    /**
     * To unlink external_id from the app
     * This method is asynchronous to prevent it from blocking the UI. The result is delivered to a callback method implemented in the customerCallback parameter.
     * @param context the app context
     * @param channel Channel with external_id identifier and app key
     * @param customerCallback Customer callback indicates if it can access or not to the customer data.
     */
    fun unlink(
        context: Context,
        channel: Channel,
        customerCallback: CustomerCallback?
    ) {
        // The channel passed here should match the one used to link, since the same request
        // builder serves both calls.
        val request = CustomerRequest(context).apply {
            setChannel(channel)
        }
        CustomerClient.deleteCustomerLink(request, customerCallback)
    }
    /**
     * To update the values assigned to the properties. If it is associated with company field names list you will modify custom fields.
     * This method is asynchronous to prevent it from blocking the UI. The result is delivered to a callback method implemented in the customerCallback parameter.
     * @param context the app context
     * @param fields Object with customer or custom fields
     * @param customerCallback Customer callback indicates if it can access or not to the customer data.
     */
    fun updateValueToCustomerFields(
        context: Context,
        fields: JSONObject,
        customerCallback: CustomerCallback?
    ) {
        // The whole JSONObject is placed on the request; which keys count as customer fields or
        // custom fields is decided by the server.
        val request = CustomerRequest(context).apply {
            setFields(fields)
        }
        CustomerClient.putCustomerField(request, customerCallback)
    }
}
