/*
 * Static helpers used by the configuration import code. They validate setting strings against a
 * named type, send broadcasts, start a service the way each API level needs, build an ongoing
 * notification and decide whether device setup is still running. updateStatusToSetup asks
 * isWizardCompleted first. On devices without a GMS version property, isWizardCompleted reads a
 * system property through getSystemProperty; on other devices it reads two settings. While setup
 * is unfinished, updateStatusToSetup reports progress through sendExplicitBroadcast.
 */
package com.honeywell.tools.beacontransmitter.XmlUtilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class FMDUtils {
    public static final String TAG = "FMDUtils";

    /**
     * Largest EXM string, counted in chars (51,200), that sendImportBroadCast puts into the
     * intent; a longer or empty string is left out, so the receiver gets only version and path.
     */
    private static final int MAX_BUNDLE_SIZE = 50*1024;

    /**
     * System property read by isWizardCompleted on non-GMS devices; the text "true" means the
     * setup wizard is still running.
     */
    private static String NON_GMS_WIZARD = "sys.hsm.nongmssetupwizard";

    /**
     * From API 26, implicit broadcasts no longer reach most manifest-declared receivers, so each
     * receiver that PackageManager resolves for the intent also gets its own copy addressed by
     * component. The implicit intent is still sent afterwards on every API level, and that is what
     * reaches receivers registered at runtime.
     */
    public static void sendExplicitBroadcast(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = context.getPackageManager();
            int flags = 0;
            List<ResolveInfo> matches = pm.queryBroadcastReceivers(intent, flags);

            // Send an explicit copy to every matching receiver
            if (matches != null && matches.size() >= 1) {
                for (ResolveInfo resolveInfo : matches) {
                    // Working on a copy keeps the caller's intent free of a component, so the
                    // later implicit send is not narrowed to the last receiver.
                    Intent explicitIntent = new Intent(intent);
                    ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,resolveInfo.activityInfo.name);
                    explicitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    explicitIntent.setComponent(cn);
                    context.sendBroadcast(explicitIntent);
                }
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    /**
     * Returns whether value is acceptable for the named type, and false for an unknown type.
     * Ranges are inclusive: INT_POS_60 needs at least 60, INT_SECS_MIN 2 to 300, INT_0_TO_NEG_120
     * -120 to -10, INT_1_TO_3 1 to 3, INT_POS_1_300 1 to 300 and INT_POS_1 at least 1. A value
     * that is out of range or not a number falls through to the final return of false.
     */
    public static boolean checkValue(String value, String type){
        boolean ret = false;
        if(type.compareTo("BOOLEAN") == 0) {
            // A non-number becomes -1 here, so only texts that Integer parses to 0 or 1 pass, such
            // as "0", "1", "+1" or "00".
            int iValue = convertStringToPositiveInt(value);
            if(iValue == 0 || iValue == 1)
                return true;
        } else if (type.compareTo("NONE") == 0) {
            if(value == null) {
                return false;
            } else {
                return true;
            }
        } else if (type.compareTo("INT") == 0) {
            try {
                Integer.valueOf(value);
                ret =true;
            } catch(NumberFormatException e) {
                ret =false;
            }

        } else if(type.compareTo("INT_POS_60") == 0){
            try {
                int iValue = Integer.valueOf(value);
                if (iValue >= 60)
                    return true;
            } catch(NumberFormatException e) {
                return false;
            }
        } else if(type.compareTo("INT_SECS_MIN") == 0){
            try {
                int iValue = Integer.valueOf(value);
                if (iValue >= 2 && iValue <= 300)
                    return true;
            } catch(NumberFormatException e) {
                return false;
            }

        } else if (type.compareTo("DOUBLE") == 0) {
            try {
                Double.parseDouble(value);
                ret =true;
            } catch(NumberFormatException e) {
                ret =false;
            }
        }
        else if (type.compareTo("STRING_SAMPLE_INTERVAL") == 0) {
            ret =checkSampleIntervalInformat(value);
        }  else if (type.compareTo("INT_0_TO_NEG_120") == 0) {
            try {
                int iValue = Integer.valueOf(value);
                if (iValue >= -120 && iValue <= -10)
                    return true;
            } catch(NumberFormatException e) {
                return false;
            }
        } else if (type.compareTo("INT_1_TO_3") == 0) {
            try {
                int iValue = Integer.valueOf(value);
                if (iValue >= 1 && iValue <= 3)
                    return true;
            } catch(NumberFormatException e) {
                return false;
            }
        } else if(type.compareTo("INT_POS_1_300") == 0){
            try {
                int iValue = Integer.valueOf(value);
                if (iValue >= 1 && iValue <= 300)
                    return true;
            } catch(NumberFormatException e) {
            }
        } else if(type.compareTo("INT_POS_1") == 0){
            try {
                int iValue = Integer.valueOf(value);
                if (iValue >= 1)
                    return true;
            } catch(NumberFormatException e) {
            }
        }

        return ret;
    }

    /**
     * Accepts a brace-wrapped, comma-separated list of integers, each at least 30. "{30,120}" is
     * stripped to "30,120" and both parts pass; "{20,60}" fails on 20; "{30, 60}" fails because "
     * 60" does not parse, so spaces are not allowed.
     */
    private static boolean checkSampleIntervalInformat(String value) {
        Log.d(TAG, "checkSampleIntervalInformat: entered");
        boolean ret = true;
        if (value.isEmpty() || value.startsWith("{") == false || value.endsWith("}")==false)
            return false;
        String sampleString = value.substring(1, value.length() - 1);
        Log.d(TAG, "checkSampleIntervalInformat: sampleString="+sampleString);
        try {
            String[] split = sampleString.split(",");
            int[] result = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                result[i] = Integer.parseInt(split[i]);
                if (result[i]<30)
                    return false;
            }
        } catch (Exception e) {
            Log.d(TAG, "checkSampleIntervalInformat: exception e="+e.getCause());
            return false;
        }
        return ret;
    }


    /**
     * Returns the parsed int, negatives included ("-5" gives -5), and -1 when Integer cannot parse
     * the text, so a result of -1 can mean either case.
     */
    public static int convertStringToPositiveInt(String value) {
        int ret =0;
        try {
            ret = Integer.valueOf(value);
        } catch(NumberFormatException e) {
            Log.e(TAG, "Exception " + e.getMessage());
            ret =-1;
        }
        return ret;
    }

    /**
     * On API 26 and later, the platform requires the started service to call startForeground soon
     * after it starts. Returns the started component, or null when no service matched.
     */
    public static ComponentName startCompatibleService(Context context, Intent intent) {
        ComponentName componentName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            componentName = context.startForegroundService(intent);
        } else {
            componentName = context.startService(intent);
        }
        return componentName;

    }

    /**
     * Registers the "ES Channel" channel at IMPORTANCE_NONE, then builds an ongoing notification
     * on it that does not auto-cancel. Its content intent is a service PendingIntent made from an
     * empty Intent.
     */
    public static Notification getNotificationfromChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("ES Channel", "Running", NotificationManager.IMPORTANCE_NONE);
        notificationManager.createNotificationChannel(channel);
        channel.enableVibration(false);
        channel.enableLights(false);
        return new Notification.Builder(context, "ES Channel")
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getService(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /**
     * Only the exact text "1" is true; "0" and every other string are false.
     */
    public static boolean convertStringtoBoolean(String value) {
        if(value.equals("0"))
            return false;
        else if(value.equals("1"))
            return true;
        else
            return false;
    }

    /**
     * Progress is reported only while isWizardCompleted returns false; after setup the call only
     * logs. The SETUP_PROGRESS intent carries msg, status, taskid, this app's package name and the
     * complete flag.
     */
    public static void updateStatusToSetup(Context context, long taskid, int status, String msg, boolean complete) {
        Log.i("FMD", "updateStatusToSetup taskid = " + taskid +", msg = " + msg);
        if(isWizardCompleted(context) == false) {
            Intent setupProgressIntent = new Intent("com.honeywell.setup.intent.action.SETUP_PROGRESS");
            setupProgressIntent.putExtra("display", msg);
            setupProgressIntent.putExtra("status", status);
            setupProgressIntent.putExtra("taskid", taskid);
            setupProgressIntent.putExtra("packagename", context.getPackageName());
            setupProgressIntent.putExtra("tasksComplete", complete);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach a receiver app that is in the
            // stopped state.
            setupProgressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendExplicitBroadcast(context, setupProgressIntent);
        } else {
            Log.d("FMD", "Wizard is not active, do not show status");
        }
    }

    /**
     * On non-GMS devices, setup counts as complete unless the wizard property reads "true", and a
     * missing property counts as complete. On GMS devices, it counts as complete when either
     * user_setup_complete or DEVICE_PROVISIONED is 1, and a missing setting reads as 0.
     */
    public static boolean isWizardCompleted(Context context){
        boolean bCompleted = false;

        if (isNonGMSDevice()){
            Log.d("FMD", "Not a GMS device.");
            boolean nonGmsSetupWizRunning = Boolean.parseBoolean(getSystemProperty(NON_GMS_WIZARD,"false"));
            bCompleted = !nonGmsSetupWizRunning;
            return bCompleted;
        }

        Log.d("FMD", "GMS device.");
        int setupComplete = Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete", 0);
        int deviceProv = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);

        if (setupComplete == 1 || deviceProv == 1){
            bCompleted = true;
        } else {
            bCompleted = false;
        }
        return bCompleted;
    }

    /**
     * A device counts as GMS only when ro.com.google.gmsversion is present and non-empty; a
     * missing property or a failed read returns true.
     */
    public static boolean isNonGMSDevice(){
        boolean nonGMSDevice = true;
        String gmsversion = getSystemProperty("ro.com.google.gmsversion", null);
        if (gmsversion == null || gmsversion.length() < 1){
            nonGMSDevice = true;
        }else{
            nonGMSDevice = false;
        }
        return nonGMSDevice;
    }

    /**
     * android.os.SystemProperties is not public API, so its get(String, String) is called through
     * reflection. Any failure, such as the class or method not being found, is logged and the
     * default is returned; a null result also falls back to the default.
     */
    public static String getSystemProperty(String propName, String defaultValue){
        String propValue = null;
        try {
            propValue = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", new Class[]{String.class, String.class}).invoke(null, new Object[]{propName, defaultValue});

        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }

        if (propValue == null){
            propValue = defaultValue;
        }

        return propValue;
    }

    /**
     * Returns true for any non-null provision other than "1", e.g. "2"; null and "1" give false.
     */
    public static boolean isNewerforProvsion(String provision){
        boolean bNewer = false;

        if (provision != null){
            if (!"1".equals(provision)){
                bNewer = true;
            }
        }

        return bNewer;
    }

    public static void showToastMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * setPackage limits delivery to packageName. exm is attached as EXM only when its length is 1
     * to 51,200 chars; a 60,000-char exm, for example, is left out.
     */
    public static void sendImportBroadCast(Context context, String exm, String packageName, String version, String path) {
        Intent importIntent = new Intent("com.honeywell.ezconfig.intent.action.IMPORT_INT_XML");
        importIntent.setPackage(packageName);

        long size =  ((exm==null) ? 0 : exm.length());

        if(size <= MAX_BUNDLE_SIZE && size > 0){
            importIntent.putExtra("EXM", exm);
        }

        importIntent.putExtra("version", version);
        importIntent.putExtra("path", path);
        importIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.d("FMD", "sendImportBroadCast: sending broadcast to direction app");
        context.sendBroadcast(importIntent);
    }
}
