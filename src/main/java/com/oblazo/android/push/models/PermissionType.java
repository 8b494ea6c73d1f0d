/*
 * The permissions getPermissions checks: push notifications and fine location.
 */
package com.oblazo.android.push.models;

public enum PermissionType {
    push, location
}
