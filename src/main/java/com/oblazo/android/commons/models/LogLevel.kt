/*
 * Ranks log severity from DEBUG at 1 to ERROR at 4, with the number rising in declared order.
 */
package com.oblazo.android.commons.models

enum class LogLevel(val level: Int?) {
    DEBUG(1),
    INFO(2),
    WARNING(3),
    ERROR(4)
}
