/*
 * The two outcomes of a permission check: denied or granted.
 */
package com.oblazo.android.push.models;

public enum PermissionStatus {
    denied, granted
}
