package com.oblazo.android.customer.api

import android.content.Context

import com.oblazo.android.commons.api.BaseClient
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.CoreValidations
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.customer.api.requests.CustomerRequest
import com.oblazo.android.customer.api.responses.CustomerResponse
import com.oblazo.android.customer.callbacks.CustomerCallback
import com.oblazo.android.customer.callbacks.CustomerFieldCallback

/**
 * Class that manages the external_id customer api services
 */
object CustomerClient : BaseClient() {

    private const val URL_DEVICE_API = "https://device-api.push-provider.example/v2"

    private const val ENDPOINT_PUSH = "/push"
    private const val ENDPOINT_EVENT = "/event"
    private const val ENDPOINT_CUSTOMER = "/customer"
    private const val ENDPOINT_CUSTOMER_LINK = "$ENDPOINT_CUSTOMER/link"
    private const val ENDPOINT_CUSTOMER_FIELD = "$ENDPOINT_CUSTOMER/field"
    private const val ENDPOINT_CUSTOMER_EVENT_JOURNEY = "$ENDPOINT_CUSTOMER/event/custom"

    // Stored api url (or the default one) without trailing slash and forced to v2
    private fun getApiURL(context: Context): String {
        var url = URL_DEVICE_API
        CorePreferenceUtils.getApiURL(context)?.let { url = it }

        // Only one trailing slash is removed; for example ".../v2//" becomes ".../v2/", and the
        // endpoint paths then give a double slash.
        if ("/" == url.substring(url.length - 1)) {
            url = url.substring(0, url.length - 1)
        }

        // Every "v1" in the string is replaced, including one inside the host or path, not only
        // the version segment; for example ".../v1" becomes ".../v2".
        return url.replace("v1", "v2")
    }
    /**
     * To delete customer field names (customer or custom fields). This method is usually invoked from [com.oblazo.android.customer.CustomerOblazo] .
     * @param customerRequest Customer request object that stores all the parameters needed to create the request.
     * @param customerCallback Customer field callback indicates if request was made successfully or not
     *
     */
    fun deleteCustomerField(customerRequest: CustomerRequest, customerCallback: CustomerCallback?) {
        // Without a valid external id no request is sent and the callback fails at once with
        // BAD_REQUEST_SERVER_ERROR.
        if (CoreValidations.isExternalIdFormat(customerRequest.context)) {
            var url: String = getApiURL(customerRequest.context) + ENDPOINT_CUSTOMER_FIELD
            // Field deletion goes out as DELETE on the shared field endpoint, the same path that
            // GET and PUT use.
            delete(
                url,
                customerRequest.deleteCustomerFieldRequest(),
                CustomerResponse(customerRequest.context, customerCallback)
            )
        }else{
            // A null callback means a validation failure is silently dropped.
            customerCallback?.onFail(ErrorUtils.showError(ErrorCode.BAD_REQUEST_SERVER_ERROR, null))
        }
    }
    /**
     * To delete a customer link (unlink). This method is usually invoked from [com.oblazo.android.customer.CustomerOblazo] .
     * @param customerRequest Customer request object that stores all the parameters needed to create the request.
     * @param customerCallback Customer field callback indicates if request was made successfully or not
     *
     */
    fun deleteCustomerLink(customerRequest: CustomerRequest, customerCallback: CustomerCallback?) {
        // Unlinking checks both the external id and the app key; if either fails, the same error
        // code is reported and neither is singled out.
        if (CoreValidations.isExternalIdFormat(customerRequest.context) && CoreValidations.isAppKeyFormat(customerRequest.context)) {
            var url: String = getApiURL(customerRequest.context) + ENDPOINT_CUSTOMER_LINK
            // The body comes from the same builder as linking, so any change to it affects both
            // link and unlink.
            delete(
                url,
                customerRequest.postAndDeleteCustomerLinkRequest(),
                CustomerResponse(customerRequest.context, customerCallback)
            )
        }else{
            customerCallback?.onFail(ErrorUtils.showError(ErrorCode.BAD_REQUEST_SERVER_ERROR, null))
        }
    }
    /**
     * To get customer data.This method is usually invoked from [com.oblazo.android.customer.CustomerOblazo].
     * @param customerRequest Customer request object that stores all the parameters needed to create the request.
     * @param customerCallback Customer callback indicates if it can access or not to the customer data.
     *
     */
    fun getCustomer(customerRequest: CustomerRequest, customerCallback: CustomerCallback?) {
        // Only the external id is checked here; the app key is not needed to read customer data.
        if (CoreValidations.isExternalIdFormat(customerRequest.context)) {
            var url: String = getApiURL(customerRequest.context) + ENDPOINT_CUSTOMER
            get(
                url,
                customerRequest.getCustomerRequest(),
                CustomerResponse(customerRequest.context, customerCallback)
            )
        }else{
            // Every validation failure in this client reports BAD_REQUEST_SERVER_ERROR, so callers
            // cannot tell a local format problem from a server error by the code alone.
            customerCallback?.onFail(ErrorUtils.showError(ErrorCode.BAD_REQUEST_SERVER_ERROR, null))
        }
    }
    /**
     * To get customer field names (customer or custom fields). This method is usually invoked from [com.oblazo.android.customer.CustomerOblazo] .
     * @param customerRequest Customer request object that stores all the parameters needed to create the request.
     * @param customerFieldCallback Customer field callback indicates if request was made successfully or not
     *
     */
    fun getCustomerField(customerRequest: CustomerRequest, customerFieldCallback: CustomerFieldCallback?) {
        // A CustomerResponse is also built around the field callback, so it must handle both
        // callback types.
        if (CoreValidations.isExternalIdFormat(customerRequest.context)) {
            var url: String = getApiURL(customerRequest.context) + ENDPOINT_CUSTOMER_FIELD
            get(
                url,
                customerRequest.getCustomerFieldRequest(),
                CustomerResponse(customerRequest.context, customerFieldCallback)
            )
        }else{
            customerFieldCallback?.onFail(ErrorUtils.showError(ErrorCode.BAD_REQUEST_SERVER_ERROR, null))
        }
    }
    /**
     * To post a new custom data based in a Journey. This method is usually invoked from [com.oblazo.android.customer.CustomerOblazo] .
     * @param customerRequest Customer request object that stores all the parameters needed to create the request.
     * @param customerCallback Customer callback indicates if it can access or not to the customer data.
     *
     */
    fun postCustomJourneyEvent(customerRequest: CustomerRequest, customerCallback: CustomerCallback?) {
        // Both identifiers are checked before any network work, the same as for link and unlink.
        if (CoreValidations.isExternalIdFormat(customerRequest.context) && CoreValidations.isAppKeyFormat(customerRequest.context)) {
            var url: String = getApiURL(customerRequest.context) + ENDPOINT_CUSTOMER_EVENT_JOURNEY
            // The event is sent to the custom event path under the customer endpoint, not to the
            // plain event endpoint.
            post(
                url,
                customerRequest.sendCustomEvent(),
                CustomerResponse(customerRequest.context, customerCallback)
            )
        }else{
            customerCallback?.onFail(ErrorUtils.showError(ErrorCode.BAD_REQUEST_SERVER_ERROR, null))
        }
    }
    /**
     * To create a new customer link (link). This method is usually invoked from [com.oblazo.android.customer.CustomerOblazo] .
     * @param customerRequest Customer request object that stores all the parameters needed to create the request.
     * @param customerCallback Customer field callback indicates if request was made successfully or not
     *
     */
    fun postCustomerLink(customerRequest: CustomerRequest, customerCallback: CustomerCallback?) {
        // Linking sends a POST to the link path; unlinking sends a DELETE to that same path with
        // the same body.
        if (CoreValidations.isExternalIdFormat(customerRequest.context) && CoreValidations.isAppKeyFormat(customerRequest.context)) {
            var url: String = getApiURL(customerRequest.context) + ENDPOINT_CUSTOMER_LINK
            post(
                url,
                customerRequest.postAndDeleteCustomerLinkRequest(),
                CustomerResponse(customerRequest.context, customerCallback)
            )
        }else{
            customerCallback?.onFail(ErrorUtils.showError(ErrorCode.BAD_REQUEST_SERVER_ERROR, null))
        }
    }
    /**
     * To updates customer field values (customer and custom fields). This method is usually invoked from [com.oblazo.android.customer.CustomerOblazo] .
     * @param customerRequest Customer request object that stores all the parameters needed to create the request.
     * @param customerCallback Customer callback indicates if it can access or not to the customer data.
     *
     */
    fun putCustomerField(customerRequest: CustomerRequest, customerCallback: CustomerCallback?) {
        if (CoreValidations.isExternalIdFormat(customerRequest.context)) {
            // Updates use PUT on the same field path that deletion and reading use; only the verb
            // tells the operations apart.
            var url: String = getApiURL(customerRequest.context) + ENDPOINT_CUSTOMER_FIELD
            put(
                url,
                customerRequest.putCustomerFieldRequest(),
                CustomerResponse(customerRequest.context, customerCallback)
            )
        }else{
            customerCallback?.onFail(ErrorUtils.showError(ErrorCode.BAD_REQUEST_SERVER_ERROR, null))
        }
    }
}
