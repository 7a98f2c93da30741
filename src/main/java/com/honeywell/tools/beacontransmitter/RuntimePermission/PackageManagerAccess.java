/*
 * Reaches the system package manager binder through reflection to read permission flags, grant
 * runtime permissions and update flags for the calling user. Each call fetches the "package"
 * service from android.os.ServiceManager, wraps it with IPackageManager.Stub.asInterface, resolves
 * the named method by exact signature and invokes it with the user id from UserHandleAccess.
 * Reflection failures are logged and swallowed: a flag read then returns 0 and the two writes
 * return quietly, so callers cannot tell failure from success. Exceptions thrown by the platform
 * method arrive wrapped in InvocationTargetException and are logged the same way.
 */
package com.honeywell.tools.beacontransmitter.RuntimePermission;

import android.annotation.SuppressLint;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import timber.log.Timber;

final class PackageManagerAccess {

    /**
     * Looks the service up afresh on each call, with nothing cached; returns null when any caught
     * reflection step fails.
     */
    private static Object getPackageManagerService(){
        Object obj = null;
        try {
            @SuppressLint("PrivateApi") Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManager.getDeclaredMethod("getService", String.class);
            if (!getServiceMethod.isAccessible()) getServiceMethod.setAccessible(true);
            // getService is static, hence the null receiver.
            IBinder binder = (IBinder) getServiceMethod.invoke( null, "package");
            Class<?> IPackageManager = Class.forName("android.content.pm.IPackageManager$Stub");
            Method asInterface = IPackageManager.getDeclaredMethod("asInterface", IBinder.class);
            if (!asInterface.isAccessible()) asInterface.setAccessible(true);
            // Also static; the result is a proxy object implementing the package manager interface
            // over the binder.
            obj = asInterface.invoke(null, binder);
        } catch (ClassNotFoundException e) {
            Timber.e(e, "getPackageManagerService: ClassNotFoundException");
        } catch (IllegalAccessException e) {
            Timber.e(e, "getPackageManagerService: IllegalAccessException");
        } catch (InvocationTargetException e) {
            Timber.e(e, "getPackageManagerService: InvocationTargetException");
            Timber.e(e,"getCause %s",Objects.requireNonNull(e.getCause()).toString());
            Timber.e(e, "getTargetException %s", e.getTargetException().toString());
        } catch (NoSuchMethodException e) {
            Timber.e(e, "getPackageManagerService: NoSuchMethodException");
        }
        return obj;
    }

    /**
     * Returns 0 both when no flags are set and when lookup or invocation fails, so the grant-state
     * check then treats the permission as not policy fixed.
     */
    static int getPermissionFlags(String permission, String pkgname) {
        Object iPackageManager = getPackageManagerService();
        if (iPackageManager == null) return 0;
        int UserId = UserHandleAccess.getCallingUserId();
        int permFlags = 0;
        try {
            // Resolved on the proxy's runtime class; the parameter order must be permission,
            // package, user id, or NoSuchMethodException is logged and 0 returned.
            Method getPermissionFlags = iPackageManager.getClass().getDeclaredMethod(
                    "getPermissionFlags", String.class, String.class, int.class);
            if (!getPermissionFlags.isAccessible())
                getPermissionFlags.setAccessible(true);
            // The boxed Integer result is unboxed by the cast.
            permFlags = (int) getPermissionFlags.invoke(
                    iPackageManager, permission, pkgname, UserId);
        } catch (InvocationTargetException e) {
            Timber.e(e, "getPermissionFlags: InvocationTargetException");
            Timber.e("getCause %s",Objects.requireNonNull(e.getCause()).toString());
            Timber.e(e, "getTargetException %s", e.getTargetException().toString());
        } catch (IllegalAccessException e) {
            Timber.e(e, "getPermissionFlags: IllegalAccessException");
        } catch (NoSuchMethodException e) {
            Timber.e(e, "getPermissionFlags: NoSuchMethodException");
        }
        return permFlags;
    }

    /**
     * Grants one runtime permission to the package for the calling user; a missing service makes
     * this a silent no-op.
     */
    static void grantRuntimePermission(String packageName, String permissionName) {
        Object iPackageManager = getPackageManagerService();
        if (iPackageManager == null) return;
        int UserId = UserHandleAccess.getCallingUserId();
        try {
            Method grantRuntimePermission = iPackageManager.getClass().getDeclaredMethod(
                    "grantRuntimePermission", String.class, String.class, int.class);
            if (!grantRuntimePermission.isAccessible())
                grantRuntimePermission.setAccessible(true);
            // A SecurityException raised by the platform arrives here wrapped in
            // InvocationTargetException and is logged, not rethrown to the caller.
            grantRuntimePermission.invoke(
                    iPackageManager, packageName, permissionName, UserId);
        } catch (InvocationTargetException e) {
            Timber.e(e, "grantRuntimePermission: InvocationTargetException");
            Timber.e("getCause %s",Objects.requireNonNull(e.getCause()).toString());
            Timber.e(e, "getTargetException %s", e.getTargetException().toString());
        } catch (IllegalAccessException e) {
            Timber.e(e, "grantRuntimePermission: IllegalAccessException");
        } catch (NoSuchMethodException e) {
            Timber.e(e, "grantRuntimePermission: NoSuchMethodException");
        }
    }

    /**
     * Only bits set in flagMask change, taking their values from flagValues; for example mask 4
     * with value 4 sets bit 2 and leaves every other flag as it was.
     */
    static void updatePermissionFlags(String permissionName, String packageName, int flagMask, int flagValues) {
        Object iPackageManager = getPackageManagerService();
        if (iPackageManager == null) return;
        int UserId = UserHandleAccess.getCallingUserId();
        try {
            // The five-parameter signature matches permission, package, mask, values and user id
            // in that order.
            Method updatePermissionFlags = iPackageManager.getClass().getDeclaredMethod(
                    "updatePermissionFlags", String.class, String.class,
                    int.class, int.class, int.class);
            if (!updatePermissionFlags.isAccessible())
                updatePermissionFlags.setAccessible(true);
            updatePermissionFlags.invoke(
                    iPackageManager, permissionName, packageName, flagMask, flagValues, UserId);
        } catch (InvocationTargetException e) {
            Timber.e(e, "updatePermissionFlags: InvocationTargetException");
            Timber.e("getCause %s",Objects.requireNonNull(e.getCause()).toString());
            Timber.e(e, "getTargetException %s", e.getTargetException().toString());
        } catch (IllegalAccessException e) {
            Timber.e(e, "updatePermissionFlags: IllegalAccessException");
        } catch (NoSuchMethodException e) {
            Timber.e(e, "updatePermissionFlags: NoSuchMethodException");
        }
    }
}
