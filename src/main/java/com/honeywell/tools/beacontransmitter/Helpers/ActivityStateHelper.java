/*
 * Reports whether a given activity class is the base activity of any task returned by
 * ActivityManager.getRunningTasks.
 */
package com.honeywell.tools.beacontransmitter.Helpers;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Objects;

public class ActivityStateHelper {

    //Check whether the given activity is the base activity of any running task
    public static Boolean isActivityRunning(Class activityClass, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            // Compares canonical names case-insensitively. A task with no base activity compares
            // against null and does not match. requireNonNull throws for a class that has no
            // canonical name.
            if (Objects.requireNonNull(activityClass.getCanonicalName()).equalsIgnoreCase(task.baseActivity != null ? task.baseActivity.getClassName() : null))
                return true;
        }
        return false;
    }
}
