/*
 * Gets the calling user's id by reflectively invoking the hidden static
 * UserHandle.getCallingUserId, and returns 0 when the lookup or the call fails.
 */
package com.honeywell.tools.beacontransmitter.RuntimePermission;

import android.os.UserHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import timber.log.Timber;

class UserHandleAccess {

    static int getCallingUserId(){
        // The handle serves only to reach the UserHandle class; the method is static and is
        // invoked with a null receiver.
        UserHandle handle = android.os.Process.myUserHandle();
        // 0, the primary user's id, is returned on any caught failure.
        int value = 0;
        try {
            Method getCallingUserId = handle.getClass().getDeclaredMethod("getCallingUserId");
            if (!getCallingUserId.isAccessible()) getCallingUserId.setAccessible(true);
            value = (int) getCallingUserId.invoke(null);
        } catch (InvocationTargetException e) {
            Timber.e(e, "getCallingUserId: InvocationTargetException");
            Timber.e("getCause %s",Objects.requireNonNull(e.getCause()).toString());
            Timber.e(e, "getTargetException %s", e.getTargetException().toString());
        } catch (IllegalAccessException e) {
            Timber.e(e, "getCallingUserId: IllegalAccessException");
        } catch (NoSuchMethodException e) {
            Timber.e(e, "getCallingUserId: NoSuchMethodException");
        }
        return value;
    }
}
