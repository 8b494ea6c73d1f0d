/*
 * Holds a secured key and secured data as non-null strings, named like the securedKey and
 * securedData keys in CorePush.
 */
package com.oblazo.android.commons.models

data class KeyExchange(
    val securedKey: String,
    val securedData: String
)
