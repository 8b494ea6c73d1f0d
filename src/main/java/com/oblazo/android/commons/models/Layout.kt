/*
 * Lists push layout choices, and because the names are lowercase, any lookup by name must match
 * that case exactly.
 */
package com.oblazo.android.commons.models

enum class Layout {
    layout_native,
    custom,
    half_width,
    full_width,
}
