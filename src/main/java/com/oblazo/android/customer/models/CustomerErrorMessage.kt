/*
 * Lists the customer error messages, whose entries match the error code enum by name.
 */
package com.oblazo.android.customer.models

enum class CustomerErrorMessage (val errorMessage: String?) {

    CUSTOMER_GENERAL_ERROR("customer general error"),
    CUSTOMER_NO_EXTERNAL_CODE("no external code")
}
