/*
 * Handles external command broadcasts whose payload is Base64-encoded JSON that switches ringing
 * on or off. The payload is decoded as UTF-8 and parsed. The beep volume comes from the first
 * element of the command-arguments array, whose parameters field is itself a JSON string that is
 * parsed a second time. A volume of "1" starts ringing through RingingHandler and posts an ongoing
 * notification whose tap broadcasts a stop-ringing action; any other value stops ringing and
 * cancels that notification. The notification manager lives in a static field that onReceive sets
 * before either helper runs.
 */
package com.honeywell.tools.beacontransmitter.Receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.honeywell.tools.beacontransmitter.R;
import com.honeywell.tools.beacontransmitter.UserInteraction.RingingHandler;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BuzzCommandReceiver extends BroadcastReceiver {

    /**
     * Only intents carrying this action are processed; the payload is read from the extra below.
     */
    private static final String ACTION_SSCLIENT_EXT_COMMAND = "com.honeywell.tools.ssclient.action.EXT_COMMAND";
    private static final String EXTRA_KEY_PAYLOAD = "com.honeywell.tools.ssclient.extra.KEY_PAYLOAD";
    /**
     * Fallback used when the bundle lacks the payload key.
     */
    private String payload = "Unknown";
    /**
     * Static so the static cancel helper can reach it; it is assigned in onReceive right before
     * each notify or cancel, so the helpers depend on a command having been received first.
     */
    private static NotificationManager mNotificationManager;
    /**
     * Holds the last parsed volume string; only "1", compared case-insensitively, starts ringing.
     */
    public String beepVolume = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("payload==", "onreceive method");
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals(ACTION_SSCLIENT_EXT_COMMAND)) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey(EXTRA_KEY_PAYLOAD)) {
                    payload = bundle.getString(EXTRA_KEY_PAYLOAD);
                }
            }

            Timber.d("payload %s", payload);
            final byte[] decoded = Base64.decode(payload.getBytes(), Base64.DEFAULT);
            String decodedJsonFormat = null;
            try {
                decodedJsonFormat = new String(decoded, "UTF-8");
                decodedJsonFormat.replaceAll("\\\\", "");
                JSONObject jsonObject = new JSONObject(decodedJsonFormat);
                // Key names come from string resources; a missing key or wrong type throws
                // JSONException, which is logged and leaves the ringing state untouched.
                JSONArray jsonArray = jsonObject.getJSONArray(context.getResources().getString(R.string.commandArgs));
                JSONObject jObj = jsonArray.getJSONObject(0);
                String commandParameters = jObj.getString(context.getResources().getString(R.string.commandParameters));
                // The parameters value is a string that holds JSON, so it is parsed again, for
                // example an element whose parameters field is the text {"<beepVolume key>":"1"}.
                JSONObject paramObj = new JSONObject(commandParameters);
                beepVolume = paramObj.getString(context.getResources().getString(R.string.beepVolume));
                if(beepVolume.equalsIgnoreCase("1")){
                    RingingHandler.get(context).startRinging();
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    sendWifiNotification(context);

                }else {
                    // Any value but "1", including "0", takes this path.
                    RingingHandler.get(context).stopRinging();
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    cancelWifiNotification();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts notification id 111 with a content intent that broadcasts "com.honeywell.stop.ringing"
     * to this package. Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent
     * across calls, and FLAG_IMMUTABLE keeps its intent fixed.
     */
    public void sendWifiNotification(Context context) {
        String title = context.getResources().getString(R.string.app_name);
        String msg = context.getResources().getString(R.string.found_device);
        Intent intentNotification = new Intent("com.honeywell.stop.ringing");
        intentNotification.setPackage("com.honeywell.tools.beacontransmitter");
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                intentNotification, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder mBuilder;
        // Below Android O nothing is built or posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel with an existing id does not change its importance, so repeated
            // calls are harmless.
            NotificationChannel channel = new NotificationChannel("Transmitter_02",
                    "Channel_Transmitter2", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder = new Notification.Builder(context.getApplicationContext())
                    .setAutoCancel(false)
                    .setTicker(title)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setChannelId("Transmitter_02")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent);
            Notification notification = mBuilder.build();
            // Ongoing and no-clear flags keep the user from swiping it away; it stays until it is
            // cancelled with id 111.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            mNotificationManager.notify(111, notification);
        }
    }

    /**
     * Uses the same id 111 as the posting helper and needs mNotificationManager to be set already.
     */
    public static void cancelWifiNotification() {
        mNotificationManager.cancel(111);
    }
}
