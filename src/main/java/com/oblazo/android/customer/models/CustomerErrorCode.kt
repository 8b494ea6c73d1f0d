/*
 * Lists the customer error codes, each with its numeric id.
 */
package com.oblazo.android.customer.models

enum class CustomerErrorCode(val errorId: Int?) {

    CUSTOMER_GENERAL_ERROR(4600),
    CUSTOMER_NO_EXTERNAL_CODE(4601);
}
