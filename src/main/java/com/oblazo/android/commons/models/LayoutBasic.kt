/*
 * A smaller layout set in which basic_native maps to 0 and custom maps to 1.
 */
package com.oblazo.android.commons.models

enum class LayoutBasic(val value: Int?) {
    basic_native(0),
    custom(1)
}
