/*
 * Lists the form input kinds, each paired with the text that names it in JSON.
 */
package com.oblazo.android.inapp.models

enum class InAppFormType(val value: String) {
    TEXT("text"),
    NUMBER("number"),
    RADIO("radio"),
    CHECKBOX("checkbox"),
    SELECT("select");
    companion object {
        /**
         * Matching is exact and case-sensitive, and text that matches no constant makes first
         * throw NoSuchElementException.
         */
        fun from(findValue: String): InAppFormType = values().first { it.value == findValue }
    }
}
