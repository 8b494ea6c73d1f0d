/*
 * Reports the current state of push and location permissions from the system without prompting the
 * user, mapping each check to granted or denied. getPermissions returns one Permission per
 * PermissionType, with push at index 0 and location at index 1. InitCallBack reads the entries by
 * those positions.
 */
package com.oblazo.android.push.models;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class Permission {
    private PermissionType type;
    private PermissionStatus status;

    private static final String TAG = "[IND]Permissions";

    private Permission(PermissionType androidType, PermissionStatus status) {
        this.type = androidType;
        this.status = status;
    }

    public static Permission[] getPermissions(Context context) {
        // The array size follows the enum count, but slot indexes are fixed in the switch, so any
        // PermissionType without a case leaves its slot null.
        Permission[] permissions = new Permission[PermissionType.values().length];
        for (PermissionType type: PermissionType.values()) {
            switch (type) {
                case push:
                    permissions[0] = new Permission(PermissionType.push, requestPushPermission(context));
                    break;
                case location:
                    permissions[1] = new Permission(PermissionType.location, requestLocationPermission(context));
                    break;
            }
        }
        return permissions;
    }

    private static PermissionStatus requestLocationPermission(Context context) {
        return checkLocationPermission(context) ? PermissionStatus.granted : PermissionStatus.denied;
    }

    private static PermissionStatus requestPushPermission(Context context) {
        return checkPushPermission(context) ? PermissionStatus.granted : PermissionStatus.denied;
    }

    private static boolean checkLocationPermission(Context context) {
        // Only ACCESS_FINE_LOCATION is checked, so holding coarse location alone reports denied.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean checkPushPermission(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Reflects whether notifications are enabled for this app, not a runtime permission grant.
        return notificationManagerCompat.areNotificationsEnabled();
    }

    @Override
    public String toString() {
        // Gives output such as "push permission: granted", and either part is left out when it is
        // null.
        String res = "";
        if (type != null) {
            res += type.name() + " permission: ";
        }
        if (status != null) {
            res += status.name();
        }
        return res;
    }
}
