package com.honeywell.tools.beacontransmitter.RuntimePermission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import timber.log.Timber;

/*
    Grants runtime permissions to a package through the hidden package manager API
     */
public final class GrantRuntimePermissions {

    private static final int FLAG_PERMISSION_POLICY_FIXED = 1 << 2;
    private static final int FLAG_PERMISSION_SYSTEM_FIXED = 1 << 4;
    private static final int FLAG_PERMISSION_GRANTED_BY_DEFAULT = 1 << 5;

    /*
     * Returns 1 if the permission is treated as granted, 0 if it is not policy fixed,
     * 2 if it is policy fixed but not granted
     */
    private static int getPermissionGrantState(
            PackageManager packageManager, String permission, String packageName) {
        int granted = packageManager.checkPermission(permission, packageName);
        int permissionFlags = PackageManagerAccess.getPermissionFlags(permission, packageName);
        Timber.d("getPermissionGrantState: granted %d", granted);
        Timber.d("getPermissionGrantState: permFlags %d", permissionFlags);
        if ((permissionFlags &
                (FLAG_PERMISSION_GRANTED_BY_DEFAULT | FLAG_PERMISSION_SYSTEM_FIXED)) != 0)
        // This permission is granted by default or fixed by the system
        {
            return 1;
        } else if ((permissionFlags & FLAG_PERMISSION_POLICY_FIXED) == 0)
        {
            return 0;
        } else if (granted != PackageManager.PERMISSION_GRANTED) {
            return 2;
        } else {
            return 1;
        }
    }

    /*
     * Checks the dangerous and location permissions requested by the given package;
     * if one is already granted it keeps the permission,
     * else it grants the permission and marks it policy fixed
     */
    public static void grantMyRuntimePermissions(Context myContext, String StringPackageName) {
        PackageManager pm = myContext.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(StringPackageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        String[] permissions = packageInfo.requestedPermissions;
        if (null == permissions) {
            return;
        }
        Timber.d("grantMyRuntimePermissions: packageName %s", StringPackageName);
        for (String permissionName : permissions) {
            Timber.d("Try grantMyRuntimePermissions: %s", permissionName);
            boolean shouldGrantPermission;
            try {
                shouldGrantPermission = (
                        (pm.getPermissionInfo(permissionName, 0).protectionLevel
                                & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS);
            } catch (PackageManager.NameNotFoundException e) {
                Timber.e("grantMyRuntimePermissions: Unknown permission %s", permissionName);
                continue;
            }
            shouldGrantPermission = shouldGrantPermission
                    || permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION);
            if (shouldGrantPermission) {
                int grantstate = getPermissionGrantState(pm, permissionName, StringPackageName);
                if (1 == grantstate) {
                    Timber.d("grantMyRuntimePermissions: granted %s", permissionName);
                    continue; // already granted, nothing to fix
                } else {
                    try {
                        PackageManagerAccess.grantRuntimePermission(StringPackageName, permissionName);
                        Timber.d("grantMyRuntimePermissions: Granting permission: %s", permissionName);
                        // lock the granted state down
                        PackageManagerAccess.updatePermissionFlags(permissionName, StringPackageName,
                                FLAG_PERMISSION_POLICY_FIXED, FLAG_PERMISSION_POLICY_FIXED);
                    } catch (IllegalArgumentException | SecurityException e) {
                        Timber.e(e, "grantMyRuntimePermissions: failed");
                        Timber.e(e, "grantMyRuntimePermissions: failed %s permission %s", StringPackageName, permissionName);
                    }
                }
            }
        }
    }
}
