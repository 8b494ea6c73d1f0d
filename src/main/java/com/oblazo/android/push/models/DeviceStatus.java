/*
 * Source-only int constants for a device status: disabled, enabled, or -1 for default.
 */
package com.oblazo.android.push.models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DeviceStatus {
    int STATUS_DISABLE = 0;
    int STATUS_ENABLE = 1;
    int STATUS_DEFAULT = -1;
}
