/*
 * Static helpers for an Android beacon transmitter: typed SharedPreferences reads and writes,
 * posting and cancelling notifications, starting the transmitter service in the foreground and
 * stopping it by broadcast, and a command protocol to a secondary BLE module reached through
 * BeaconTransmitterApp.getSecondBleService(). Several helpers read the static context, so
 * setContext must run before them. Each secondary-BLE command is built as hex text (start byte,
 * command, length, payload, XOR check byte, end byte), turned into bytes by hexToByteArray and
 * sent by sendRequestToSecBle. The reply comes back as lowercase hex text, which the getters slice
 * by character position. A null reply means no module, no response or a caught failure, and the
 * getters then fall back to defaults.
 */
package com.honeywell.tools.beacontransmitter.Util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.honeywell.tools.beacontransmitter.BeaconTransmitterApp;
import com.honeywell.tools.beacontransmitter.BeaconTransmitterService;
import com.honeywell.tools.beacontransmitter.R;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDConstants;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Util {
    public static final boolean DBG =  false;
    public static final String TAG = "Util";
    /**
     * Shared by serviceHasToBeReStartedFromFMD, isServiceHasToBeRestartedFromFMD, showNotification
     * and dismissNotification, none of which take a Context, so setContext must be called first or
     * those calls fail on a null context.
     */
    public static Context context;
    /**
     * Preference key for the boolean restart flag, written and read only through the two FMD
     * methods below so both use the same key.
     */
    private static String prefToSaveServiceHasToBeRestartedFromFMD = "TransmitterServiceHasToBeRestartedFromFMD";

    /**
     * Reassigned from the static context on every showNotification and dismissNotification call,
     * so it is never read before one of them has set it.
     */
    public static NotificationManager mNotificationManager;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        Util.context = context;
    }

    public static void serviceHasToBeReStartedFromFMD(boolean status){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(prefToSaveServiceHasToBeRestartedFromFMD,status);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate isServiceHasToBeRestartedFromFMD call already sees the new value.
        editor.apply();
    }

    public static boolean isServiceHasToBeRestartedFromFMD(){
        // Returns false when the flag was never written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefToSaveServiceHasToBeRestartedFromFMD,false);
    }

    /**
     * Returns true only when the stored value differed and a write was queued. The comparison uses
     * 0 as the default, so writing 0 to an absent key returns false and stores nothing: a later
     * read then gets the caller's default, not 0.
     */
    public static boolean setSharedPreferencesValue(Context context, String key, long value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean result = true;

        // Skipping the write when equal avoids an apply and lets callers use the result to detect
        // a change.
        if(sharedPreferences.getLong(key, 0) != value) {
            editor.putLong(key, value);
            editor.apply();
            result = true;
        } else
            result = false;

        return result;
    }

    public static boolean setSharedPreferencesValue(Context context, String key, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean result = true;

        // Same rule as the long overload: an absent key counts as 0, so setting 0 on a fresh key
        // neither writes nor reports a change.
        if(sharedPreferences.getInt(key, 0) != value) {
            editor.putInt(key, value);
            editor.apply();
            result = true;
        } else
            result = false;

        return result;
    }

    public static boolean setSharedPreferencesValue(Context context, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean result = true;

        // An absent key compares as "", so setting "" on a fresh key returns false and stores
        // nothing.
        if(!sharedPreferences.getString(key, "").equals(value)) {
            editor.putString(key, value);
            editor.apply();
            result = true;
        } else
            result = false;

        return result;
    }

    /**
     * Unlike the other overloads, this one always writes and always returns true, even when the
     * stored value is already the same.
     */
    public static boolean setSharedPreferencesValue(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(key, value);
        editor.apply();

        return true;
    }

    /**
     * These typed getters pass the caller's default straight through, so each call site chooses
     * what an absent key means, unlike the setters, which assume 0 or "".
     */
    public static long getSharedPreferencesValue(Context context, String key, long defValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getLong(key, defValue);
    }

    public static int getSharedPreferencesValue(Context context, String key, int defValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getInt(key, defValue);
    }

    public static boolean getSharedPreferencesValue(Context context, String key, boolean defValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean(key, defValue);
    }

    public static String getSharedPreferencesValue(Context context, String key, String defValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getString(key, defValue);
    }

    /**
     * Converts a hex string to its ASCII text.
     */
    private static String hexToAscii(String hex) {
        // Reads two characters at a time, parses them as base 16 and appends the char with that
        // code, e.g. "4142" gives "AB". An odd-length input makes the last substring throw
        // StringIndexOutOfBoundsException, which getModelNumberOfSecBle catches.
        StringBuilder sb = new StringBuilder();
        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length(); i += 2) {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    /**
     * Default differs by key: "Beep" reads as true when absent, and every other key reads as
     * false.
     */
    public static boolean getSharedPreferencesValue(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if(key.equals("Beep"))
            return sharedPreferences.getBoolean(key, true);

        return sharedPreferences.getBoolean(key, false);
    }

    public static void showNotification(String title, String message, int notifyID) {
        // The "show_notifications" preference defaults to true, so notifications appear until that
        // key is explicitly set to false.
        if(getSharedPreferencesValue(context,"show_notifications",true)) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only API level O and above is handled, so on older versions nothing is posted at
            // all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id here must match setChannelId below, or the notification would be
                // posted to a channel that was never created.
                NotificationChannel mChannel = new NotificationChannel("Transmitter_BL_01",
                        "Transmitter_BL_Channel", NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableVibration(true);
                mChannel.setShowBadge(false);

                mNotificationManager.createNotificationChannel(mChannel);

                Notification notification = new Notification.Builder(getContext())
                        .setAutoCancel(true)
                        .setTicker(title).setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentTitle(title)
                        .setContentText(message).setChannelId("Transmitter_BL_01").setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis()).build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // Posting with the caller's notifyID replaces any earlier notification with that
                // id, and dismissNotification cancels it by the same id.
                mNotificationManager.notify(notifyID, notification);
            }
        }
    }

    public static void dismissNotifications() {

        // Cancels the eight FMDConstants notification ids that callers pass to showNotification,
        // so one call clears them all.
        dismissNotification(FMDConstants.ServiceCannotStart);
        dismissNotification(FMDConstants.BtOffNotifyId);
        dismissNotification(FMDConstants.BtOnNotifyId);
        dismissNotification(FMDConstants.ServiceStop);
        dismissNotification(FMDConstants.ServiceStart);
        dismissNotification(FMDConstants.ServiceRestarted);
        dismissNotification(FMDConstants.ServiceCannotReStart);
        dismissNotification(FMDConstants.TransmitterServiceNeedToStart);
    }

    public static void dismissNotification(int notifyID) {
        // Uses the static context, so setContext must have run. Cancelling an id that is not
        // showing has no effect.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(notifyID);
    }

    public static void startForeGroundService(Context context){
        // The intent is explicit, naming BeaconTransmitterService, so only that service is
        // started.
        Intent intent = new Intent(context, BeaconTransmitterService.class);
        try {
            if (aboveAndroidO()) {
                // On O and above a service started this way must call startForeground soon after,
                // which startForegroundWithNotification does.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }catch (IllegalStateException e){
            Log.d("BeaconTransmitter","startAllServices: exception ");
        }
    }

    /**
     * Meant to be called by the service itself after startForeGroundService. Below O it does
     * nothing, because startService there has no foreground requirement.
     */
    public static void startForegroundWithNotification(Service service, Context context) {
        if (Util.aboveAndroidO()) {
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            // Creates the "BeaconTransmitter" channel only once and reuses it later, because the
            // foreground notification below is built on that channel id.
            if (mNotificationManager.getNotificationChannel("BeaconTransmitter") == null) {
                Log.d("BeaconTransmitter", "startForegroundWithNotification Channel Created");
                NotificationChannel mChannel = new NotificationChannel("BeaconTransmitter",
                        "Transmitting Beacons", NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(mChannel);
            } else {
                Log.d("BeaconTransmitter", "startForegroundWithNotification Channel Reused");
            }
            // The notification id is millis mod 10000 plus one, so it is in 1..10000 (never the
            // rejected 0) and differs between starts.
            service.startForeground((int) (System.currentTimeMillis() % 10000) + 1, new NotificationCompat.Builder(context, "BeaconTransmitter").build());
        }
    }

    public static boolean aboveAndroidO() {
        // True for API level O itself as well as for every level above it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }
        return false;
    }

    public static boolean isServiceNotStarted(Context context, String serviceName) {

        // Returns true ("not started") when serviceName matches no running service's full class
        // name, or when no ActivityManager is available.
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager == null) {
            return true;
        }

        boolean isRunning = false;
        // Integer.MAX_VALUE asks for every running service entry, so a match is not missed because
        // of a list limit. The loop stops at the first class-name match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }

        return !isRunning;
    }

    public static void stopAllServices(Context context) {
        Log.d("FMD", "stopAllServices: ");
        Intent onStopServiceBroadcast = new Intent("com.honeywell.intent.action.stopservice.transmitter");
        // Setting the package limits delivery of the stop broadcast to receivers inside that one
        // package.
        onStopServiceBroadcast.setPackage("com.honeywell.tools.beacontransmitter");
        context.sendBroadcast(onStopServiceBroadcast);
    }

    /**
     * Runs only when the secondary BLE service exists. Any exception is printed and swallowed, so
     * a failure partway through leaves the later steps undone.
     */
    public static void BlepowerOnandOpenUart(){
        if(BeaconTransmitterApp.getSecondBleService()!=null){
            try {
                // Order matters: DFU status is cleared and power set to 1 before the UART is
                // opened, so the port opens on a powered module.
                BeaconTransmitterApp.getSecondBleService().setDfuStatus(0);
                BeaconTransmitterApp.getSecondBleService().setPowerStatus(1);
                BeaconTransmitterApp.getSecondBleService().openUart();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void BlepowerOffandCloseUart(){
        if(BeaconTransmitterApp.getSecondBleService()!=null){
            try {
                // Reverses the power-on order: the UART is closed first, then power is set to 0.
                BeaconTransmitterApp.getSecondBleService().closeUart();
                BeaconTransmitterApp.getSecondBleService().setPowerStatus(0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /*
     *
     * SEC integration
     *
     * */


    public static final String SEC_BLE_STARTBYTE = "11";
    /**
     * Command codes, each one byte written as two hex characters. The frame starts with
     * SEC_BLE_STARTBYTE, followed by the command, the length byte, the payload, the XOR check byte
     * and SEC_BLE_ENDBYTE.
     */
    public static final String SEC_BLE_SN_CMD = "09";
    public static final String SEC_BLE_PASSKEY_CMD = "0A";
    public static final String SEC_BLE_TXPOWER_CMD = "0B";
    public static final String SEC_BLE_MN_CMD = "0D";
    public static final String SEC_BLE_TXPOWERLEVEL_CMD = "07";

    /**
     * Fixed length byte for the pass key payload, in hex text like every other frame field.
     */
    public static final String SEC_BLE_PASSKEY_LENGTH = "13";
    /**
     * Not final: sendMNTo2ndBle overwrites it with "04" or "05" on each call, so it holds the
     * length of the last model number sent.
     */
    public static String SEC_BLE_MN_LENGTH = "04";

    /**
     * Closes every frame after the check byte.
     */
    public static final String SEC_BLE_ENDBYTE = "99";


    /*********************************************
     *
     * Method Name: sendPassKeyValueto2ndBle
     * Description: It is used for sending PassKey to Secondary BLE
     * <p>
     * Parameters:
     * @param passKey
     *
     *******************************************/

    public static void sendPassKeyValueto2ndBle(String passKey) {
        // Frame: start, pass key command, fixed length, the pass key as hex character codes, the
        // check byte, end.
        Log.d(TAG, "sendPassKeyValueto2ndBle: ");
        byte[] request;
        String strCRC, strValue;
        strValue = Util.SEC_BLE_STARTBYTE + Util.SEC_BLE_PASSKEY_CMD + Util.SEC_BLE_PASSKEY_LENGTH;
        strValue = strValue + convertStringToHex(passKey);
        // The check is computed over the raw characters, not over the hex text: it XORs the
        // command, the length and each character code, which equals XORing the payload bytes when
        // every char is below 0x100.
        strCRC = calculateCRCForString(passKey, SEC_BLE_PASSKEY_CMD, SEC_BLE_PASSKEY_LENGTH);
        strValue = strValue + strCRC + SEC_BLE_ENDBYTE;
        // hexToByteArray turns the two-character groups into bytes, so the whole frame must be
        // valid hex text.
        request = hexToByteArray(strValue);
        String response = sendRequestToSecBle(request);

        Log.d(TAG, "sendPassKeyValueto2ndBle: result=" + response);
    }

    /*********************************************
     *
     * Method Name: sendTxPowerTo2ndBle
     * Description: It is used for sending TxPower to Secondary BLE
     * <p>
     * Parameters:
     * @param txPower
     *
     *******************************************/

    public static void sendTxPowerTo2ndBle(int txPower) {
        Log.d(TAG, "sendTxPowerTo2ndBle:");
        byte[] request;
        String strCRC, strValue;
        // Integer.toHexString gives eight digits only for negative values, e.g. -61 becomes
        // "ffffffc3". The substring from index 6 keeps the low byte "c3". A value with fewer than
        // seven hex digits makes substring(6) throw.
        String strTxPower= convertIntegerToHex(txPower);
        strTxPower = strTxPower.substring(6, strTxPower.length());
        strValue = Util.SEC_BLE_STARTBYTE + Util.SEC_BLE_TXPOWER_CMD + "01" ;
        strValue = strValue + strTxPower;
        // Worked check for -61: XOR of 0B and 01 is 0a, and 0a XOR c3 is c9, so the frame is
        // "110B01c3c999".
        strCRC = calculateCRCForInteger(strTxPower, Util.SEC_BLE_TXPOWER_CMD, "01");
        strValue = strValue + strCRC + SEC_BLE_ENDBYTE;
        request = hexToByteArray(strValue);
        String response = sendRequestToSecBle(request);
        Log.d(TAG, "sendTxPowerTo2ndBle: result =" + response);
    }

    /*********************************************
     *
     * Method Name: sendSNTo2ndBle
     * Description: It is used for sending SerialNumber to Secondary BLE
     * <p>
     * Parameters:
     * @param strSerialNumber
     *
     *******************************************/

    public static void sendSNTo2ndBle(String strSerialNumber) {
        Log.d(TAG, "sendSNTo2ndBle: entered");

        String strValue, strCRC;

        byte[] request;
        // Requires exactly ten characters, i.e. five hex bytes. Any other length returns without
        // sending anything.
        if (strSerialNumber.length() != 10) return;

        String[] sSplit = splitToNChar(strSerialNumber, 2);
        // Reverses the byte order, e.g. "0123456789" becomes "8967452301", so the last pair is
        // sent first.
        strSerialNumber = sSplit[4] + sSplit[3] + sSplit[2] + sSplit[1] + sSplit[0];

        strValue = Util.SEC_BLE_STARTBYTE + Util.SEC_BLE_SN_CMD + "05" + strSerialNumber;
        // The length byte "05" matches the five payload bytes, and the check XORs 09, 05 and each
        // reordered pair.
        strCRC = calculateCRCForInteger(strSerialNumber, Util.SEC_BLE_SN_CMD, "05");
        strValue = strValue + strCRC + SEC_BLE_ENDBYTE;
        request = hexToByteArray(strValue);

        String response = sendRequestToSecBle(request);
        Log.d(TAG, "sendSNTo2ndBle: result =" + response);
    }

    /*********************************************
     *
     * Method Name: sendMNTo2ndBle
     * Description: It is used for sending ModelNumber to Secondary BLE
     * <p>
     * Parameters:
     * @param strModelNumber
     *
     *******************************************/

    public static void sendMNTo2ndBle(String strModelNumber) {
        Log.d(TAG, "sendMNTo2ndBle: entered");
        byte[] request;
        String strValue, strCRC;
        // Each character becomes its hex code, e.g. "AB12" becomes "41423132", which gives four
        // payload bytes.
        String modelNumber = convertStringToHex(strModelNumber);

        // A four-character model number is sent with length 04, and any other length with 05,
        // which fits five characters. The static field is updated so the frame and the check use
        // the same length.
        if(strModelNumber.length()== 4){
            SEC_BLE_MN_LENGTH = "04";
        }
        else
            SEC_BLE_MN_LENGTH = "05";

        // The check is computed over the hex text in pairs, so it covers the same bytes that are
        // placed in the frame.
        strCRC = calculateCRCForInteger(modelNumber, Util.SEC_BLE_MN_CMD, SEC_BLE_MN_LENGTH);
        strValue = Util.SEC_BLE_STARTBYTE + SEC_BLE_MN_CMD + Util.SEC_BLE_MN_LENGTH +
                modelNumber + strCRC + SEC_BLE_ENDBYTE;
        request = hexToByteArray(strValue);
        String response = sendRequestToSecBle(request);
        Log.d(TAG, "sendMNTo2ndBle: result =" + response);
    }

    /*********************************************
     *
     * Method Name: splitToNChar
     * Description: It is used for splitting a string into parts of the given size
     * <p>
     * Parameters:
     * @param text
     * @param size
     *
     *******************************************/

    private static String[] splitToNChar(String text, int size) {
        List<String> parts = new ArrayList<>();

        int length = text.length();
        // The last part can be shorter than size when the length is not a multiple of it, e.g.
        // "abc" with size 2 gives "ab" and "c".
        for (int i = 0; i < length; i += size) {
            parts.add(text.substring(i, Math.min(length, i + size)));
        }
        return parts.toArray(new String[0]);
    }

    /*********************************************
     *
     * Method Name: sendTxPowerLevelTo2ndBle
     * Description: It is used for sending TxPower Level to Secondary BLE
     * <p>
     * Parameters:
     * @param iTxPowerLevel
     *
     *******************************************/


    public static void sendTxPowerLevelTo2ndBle(int iTxPowerLevel) {
        Log.d(TAG, "sendTxPowerLevelTo2ndBle: entered");
        String response;
        byte[] request;
        String strValue;
        // Level 1 sends value 00, level 2 sends 04, and any other level sends 08, the same mapping
        // getTxPowerLevelFrom2ndBle reads back. Each byte before the end byte is the XOR check of
        // 07, 01 and the value: 06, 02 and 0E.
        if (iTxPowerLevel == 1) {
            strValue = Util.SEC_BLE_STARTBYTE + Util.SEC_BLE_TXPOWERLEVEL_CMD + "01" +
                    "00" + "06" + SEC_BLE_ENDBYTE;
        } else if (iTxPowerLevel == 2) {
            strValue = Util.SEC_BLE_STARTBYTE + Util.SEC_BLE_TXPOWERLEVEL_CMD + "01" +
                    "04" + "02" + SEC_BLE_ENDBYTE;
        } else {
            strValue = Util.SEC_BLE_STARTBYTE + Util.SEC_BLE_TXPOWERLEVEL_CMD + "01" +
                    "08" + "0E" + SEC_BLE_ENDBYTE;
        }
        request = hexToByteArray(strValue);
        response = sendRequestToSecBle(request);
        Log.d(TAG, "sendTxPowerLevelTo2ndBle: result=" + response);
    }

    public static int getTxPowerLevelFrom2ndBle() {
        // A fixed query frame with no payload, sent as-is.
        String req = "1108000899";
        byte[] request = hexToByteArray(req);
        String response = sendRequestToSecBle(request);

        String SValue;
        // A null response, or one shorter than eight chars, reads as 08: the default level 3.
        SValue = response == null || response.length() < 8 ? "08" : response.substring(6, 8);

        // The pair at characters 6–7 is the fourth byte of the reply. A pair that is not hex would
        // throw NumberFormatException out of this method.
        int txPowerLevel = Integer.parseInt(SValue, 16);

        Log.d(TAG, "getTxPowerLevelFrom2ndBle: txPowerLevel="+txPowerLevel);
        // Reverse of the mapping in sendTxPowerLevelTo2ndBle: 04 gives level 2, 08 gives level 3,
        // and any other value gives level 1.
        if(txPowerLevel==0x04)
            return 2;
        else if (txPowerLevel==0x08)
            return 3;
        else
            return 1;
    }

    /*********************************************
     *
     * Method Name: getModelNumberOfSecBle
     * Description: It is used for Getting ModelNumber from Secondary BLE
     ******************************************/

    public static String getModelNumberOfSecBle() {
        // Stays "" unless the reply parses, so any failure returns an empty string.
        String modelNumber ="";
        String response;
        String str = "1104000499";
        byte[] request = hexToByteArray(str);
        response = sendRequestToSecBle(request);

        try {
            // Drops the first three bytes (six hex characters) and the last two (four characters),
            // then decodes the rest as ASCII. A null reply throws NullPointerException, which the
            // generic catch absorbs.
            String hexModelNumber = response.substring(6, response.length() - 4);
            modelNumber = hexToAscii(hexModelNumber);

        }catch (StringIndexOutOfBoundsException ex) {
            Log.d(TAG, "StringIndexOutOfBoundsException " + ex.toString());
        } catch (Exception ex) {
            Log.d(TAG, "Exception ex " + ex.toString());
            Log.d(TAG, "getTxPowerOfSecBle: txPower=" + modelNumber);
        }
        return modelNumber;
    }

    /*********************************************
     *
     * Method Name: getTxPowerOfSecBle
     * Description: It is used for Getting TxPower from Secondary BLE
     ******************************************/

    public static int getTxPowerOfSecBle() {
        // Returned unchanged when the reply is null or cannot be parsed.
        int txPower = -61;
        //Request to get TxPower
        String str = "110C000C99";
        byte[] request = hexToByteArray(str);
        String response = sendRequestToSecBle(request);

        try {
            String partKey;
            // Takes the fourth reply byte as two hex characters.
            partKey = response.substring(6, 8);
            // toString in base 2 drops leading zeros, so only the significant bits are inverted.
            // For "c3" (195, 11000011) the inverted bits are 00111100, i.e. 60, giving (60+1)*-1 =
            // -61. For "05" the bits 101 become 010, i.e. 2, giving -3.
            String binaryString = Integer.toString(Integer.parseInt(partKey, 16), 2);
            // Swapping through the placeholder X inverts the bits: if 0 were turned into 1
            // directly, the following 1-to-0 step would also undo it.
            binaryString = binaryString.replace('0', 'X');
            binaryString = binaryString.replace('1', '0');
            binaryString = binaryString.replace('X', '1');
            txPower = (Integer.parseInt(binaryString, 2) + 1) * (-1);

        } catch (StringIndexOutOfBoundsException ex) {
            Log.d(TAG, "StringIndexOutOfBoundsException " + ex.toString());
        } catch (Exception ex) {
            Log.d(TAG, "Exception ex " + ex.toString());
            Log.d(TAG, "getTxPowerOfSecBle: txPower=" + txPower);
        }
        return txPower;
    }

    /*********************************************
     *
     * Method Name: sendRequestToSecBle
     * Description: It is used for sending Request to Secondary BLE
     * <p>
     * Parameters:
     * @param request
     *
     *******************************************/

    public static String sendRequestToSecBle(byte[] request) {
        byte[] response;
        String sResponse = null;
        // Returns null when no secondary BLE service exists, when it yields no response, or when
        // any exception is caught, so callers must handle null.
        if (BeaconTransmitterApp.getSecondBleService() != null) {
            try {
                Log.d(TAG, "sendRequestToSecBle: sending request ");
                // The request is sent before the response is read. The reply is taken from
                // getResponse right after sending, with no matching of replies to requests.
                BeaconTransmitterApp.getSecondBleService().sendRequest(request);
                response = BeaconTransmitterApp.getSecondBleService().getResponse();
                if (response != null) {
                    // Converts the raw reply to lowercase hex text, two characters per byte, which
                    // is what the getters index into.
                    sResponse=bytesToHex(response);
                }
            } catch (Exception e) {
                Log.d(TAG, "sendValueto2ndBle: exception e" + e.toString());
                e.printStackTrace();
            }
        }
        return sResponse;
    }

    /*********************************************
     *
     * Method Name: bytesToHex
     * Description: It is used for converting Byte Array to Hex
     * <p>
     * Parameters:
     * @param bytes
     *
     *******************************************/


    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255 before formatting, e.g. -1
            // becomes "ff" instead of "ffffffff".
            String hexString = Integer.toHexString(bytes[i] & 0xFF);
            if (hexString.length() < 2) {
                // Pads one-digit values, e.g. 0x05 becomes "05", so every byte takes exactly two
                // characters and positional slicing stays aligned.
                result.append(0);
            }
            result.append(hexString);
        }
        // Logs each conversion's full hex text at error level.
        Log.e("info", result.toString());
        return result.toString();
    }

    /*********************************************
     *
     * Method Name: hexToByte
     * Description: It is used for converting Hex to Byte
     * <p>
     * Parameters:
     * @param hexString
     *
     *******************************************/


    public static byte hexToByte(String hexString) {
        byte n = 0;
        try {
            // Values from 0x80 up wrap to negative bytes through the cast, e.g. "ff" gives -1.
            // Text that is not hex is logged and yields 0.
            n = (byte) Integer.parseInt(hexString, 16);
        } catch (Exception e) {
            Log.d(TAG, "hexToByte: exception e=" + e.toString());
        }
        return n;
    }

    /*********************************************
     *
     * Method Name: calculateCRCForString
     * Description: It is used for calculating CRC String value
     * <p>
     * Parameters:
     * @param strReq
     * @param Cmd
     * @param Len
     *
     *******************************************/
    public static String calculateCRCForString(String strReq, String Cmd, String Len) {
        // Starts from the command XOR the length, then folds in each character code, so the result
        // is one byte as two lowercase hex digits.
        String strCRC = xorTwoValues(Cmd, Len);
        char[] stringchars = strReq.toCharArray();

        for (char c : stringchars) {
            strCRC = xorTwoValues(strCRC, Integer.toHexString(c));
        }
        return strCRC;
    }

    /*********************************************
     *
     * Method Name: calculateCRCForInteger
     * Description: It is used for calculating CRC Integer value
     * <p>
     * Parameters:
     * @param strReq
     * @param Cmd
     * @param Len
     *
     *******************************************/

    public static String calculateCRCForInteger(String strReq, String Cmd, String Len) {
        String strCRC = xorTwoValues(Cmd, Len);
        // A payload longer than one byte is XORed pair by pair. A payload of one or two characters
        // is XORed whole. An empty payload makes Integer.parseInt throw.
        if (strReq.length() > 2) {
            String[] sSplit = splitToNChar(strReq, 2);
            for (int i = 0; i < sSplit.length; i++) {
                strCRC = xorTwoValues(strCRC, sSplit[i]);
            }
        } else {
            strCRC = xorTwoValues(strCRC, strReq);
        }
        return strCRC;
    }

    /*********************************************
     *
     * Method Name: xorTwoValues
     * Description: It is used for calculating CRC XOR Operation
     * <p>
     * Parameters:
     * @param value1
     * @param value2
     *
     *******************************************/

    public static String xorTwoValues(String value1, String value2) {

        // Both inputs are parsed as base 16, so upper or lower case is accepted.
        int firstValue = Integer.parseInt(value1, 16);
        int secondValue = Integer.parseInt(value2, 16);
        // Pads to at least two digits, e.g. 0x0a XOR 0x13 is 0x19 and formats as "19", while 0x0b
        // XOR 0x01 formats as "0a".
        return String.format("%02x", firstValue ^ secondValue);
    }

    /*********************************************
     *
     * Method Name: convertStringToHex
     * Description: It is used for converting String to Hex
     * <p>
     * Parameters:
     * @param str
     *
     *******************************************/


    public static String convertStringToHex(String str) {

        // collects the hexadecimal code of each character
        StringBuffer sb = new StringBuffer();

        // Converting string to character array
        char ch[] = str.toCharArray();

        for (char c : ch) {
            // The code is not padded: 'A' gives "41", but a char below 0x10 gives one digit and
            // one above 0xff gives three or more, which shifts the byte pairing downstream.
            String strHex = Integer.toHexString(c);
            sb.append(strHex);
        }

        // returning the hexadecimal code
        return sb.toString();
    }

    /*********************************************
     *
     * Method Name: convertIntegerToHex
     * Description: It is used for converting integer to Hex
     * <p>
     * Parameters:
     * @param value
     *
     *******************************************/

    public static String convertIntegerToHex(int value) {
        // Unsigned, lowercase and unpadded: 5 gives "5", while a negative value always gives eight
        // digits.
        return Integer.toHexString(value);
    }

    /*********************************************
     *
     * Method Name: hexToByteArray
     * Description: It is used for converting Hex to Byte Array
     * <p>
     * Parameters:
     * @param hexString
     *
     *******************************************/


    public static byte[] hexToByteArray(String hexString) {
        byte[] bytearray;
        int len = hexString.length();
        // Odd-length text gets a leading "0", so "abc" becomes "0abc" and yields the bytes 0x0a
        // and 0xbc. len is increased to match the padded string.
        if (len % 2 == 1) {
            len = len + 1;
            bytearray = new byte[len / 2];
            hexString = "0" + hexString;
        } else {
            bytearray = new byte[len / 2];
        }

        int i = 0, j = 0;
        // Walks two characters per output byte, so i stays even and ends exactly at len.
        while (i < len) {
            bytearray[j] = hexToByte(hexString.substring(i, i + 2));
            i = i + 2;
            j = j + 1;
        }
        return bytearray;
    }

    /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ SEC_BLE ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/

    public static String getSystemProperty(String propName, String defaultValue) {
        String ver = null;
        try {
            // Reaches android.os.SystemProperties.get(String, String) through reflection, since
            // that class is not part of the public SDK.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            ver = (String) method.invoke(null, propName, defaultValue);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to defaultValue when the reflective call throws, because ver then stays null.
        if (ver == null) return defaultValue;
        else return ver;
    }

    public static String getCurrentTimeInPattern(String pattern){
        // A new SimpleDateFormat is made on each call, formatting the current time in the default
        // locale and time zone. An invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
