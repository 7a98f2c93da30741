/*
 * Gathers the string keys, intent actions, storage paths, notification ids and value-type tags
 * used when reading and writing the FMD configuration XML and RML files. It also holds FMD_MAP,
 * which pairs each configurable parameter name with a type tag and help text. Every static field
 * is set when the class is first initialized. That includes the storage paths, which depend on the
 * platform's external storage root, and the FMD_MAP entries, which depend on a single
 * Utils.isGravitySensorAvailable() check. In each FMD_MAP array, INDEX_DATA_TYPE selects the type
 * tag and INDEX_DES selects the description.
 */
package com.honeywell.tools.beacontransmitter.XmlUtilities;

import android.os.Environment;

import com.honeywell.tools.beacontransmitter.Util.Utils;

import java.io.File;
import java.util.HashMap;

/**
 * Helper class for providing constants.
 */
public class FMDConstants {
    public static final String TAG = "FMD";

    /**
     * The intent extra keys differ from their constant names, so a sender and a receiver must use
     * the constant and not a guessed string.
     */
    public static final String INTENT_KEY_DATA = "EXM";
    public static final String INTENT_KEY_FILENAME = "File";
    public static final String INTENT_KEY_VERSION = "version";
    public static final String INTENT_KEY_PACKAGENAME = "Packagename";
    public static final String INTENT_KEY_TOKEN = "Cookie";

    public static final String KEY_FROM_SCAN = "scan";

    // RML/XML tag constants
    public static final String KEY_XML_DATA = "xml_data";
    /**
     * Element and attribute names for the RML document. They are capitalised, unlike the
     * lower-case ConfigDoc attribute names further down, so the two sets are not interchangeable.
     */
    public static final String RML_TAG = "RML";
    public static final String RML_SUBJECT = "Subject";

    public static final String RML_BOUNDARY = "Boundary";
    public static final String RML_COMMANDS = "Commands";
    public static final String RML_COMMAND_SET = "Set";

    public static final String RML_ATTRIBUTE_NOUNS = "Nouns";
    public static final String RML_ATTRIBUTE_VERSION = "Version";
    public static final String RML_ATTRIBUTE_NAMESPACE = "Namespace";
    public static final String RML_ATTRIBUTE_DATETIME = "DateTime";
    public static final String RML_ATTRIBUTE_TOKEN = "MessageToken";
    public static final String RML_ATTRIBUTE_GROUP = "Group";
    public static final String RML_ATTRIBUTE_SUBSYSTEM = "Subsystem";
    public static final String RML_ATTRIBUTE_NAME = "Name";
    public static final String RML_ATTRIBUTE_VALUE = "Value";

    /**
     * ConfigDoc names. XML_ATTRIBUTE_VERSION holds the same string as INTENT_KEY_VERSION, but the
     * two are used in different places.
     */
    public static final String XML_DOC_TAG = "ConfigDoc";
    public static final String XML_DOC_NAME = "FMD";
    public static final String XML_ATTRIBUTE_SECTION = "Section";
    public static final String XML_ATTRIBUTE_KEY = "Key";
    public static final String XML_PATH = "path";
    public static final String XML_ATTRIBUTE_VERSION = "version";

    public static final String FILE_XML_ENCODING = "utf-8";
    public static final String FILE_XML_VERSION = "1.0";

    // FMD parameter names

    public static final String PASSKEY = "Pass Key";
    /**
     * Parameter names double as FMD_MAP keys, so lookups must match these exact strings, spaces
     * and case included. SECURITY_LEVEL has no FMD_MAP entry. The two device idle keys have one
     * only when a gravity sensor is reported.
     */
    public static final String SECURITY_LEVEL = "Security Level";
    public static final String RANGE_SCAN_TIME = "Scan time for range";
    public static final String REFRESHINTERVAL_OFFLINEMODE = "RefreshInterval_Offlinemode";
    public static final String SERVICE = "Start Or Stop Service";
    public static final String TX_POWER = "Primary RSSI@ 1M";
    public static final String TX_POWER_SEC = "Secondary RSSI@ 1M";
    public static final String TX_POWER_LEVEL = "Tx Power Level";
    public static final String DISTANCE_AVG_TIME = "Response time for Beacons distance";
    public static final String ENABLE_ADVERTISEMENT_IN_CHARGING = "Enable Transmitting beacons in charging";
    public static final String SD_SERVICE = "Start Or Stop Social Distancing Service";
    public static final String SAMPLE_INTERVAL = "Scan Interval";
    public static final String SOCIAL_DISTANCING_LIMIT = "Social Distancing Limit";
    public static final String SCANPERIOD = "Scan Period";
    public static final String DEVICE_IDLE_DETECT_INTERVAL = "Detect Device Idle Interval";
    public static final String ENABLE_DEVICE_IDLE_DETECT_FEATURE = "Device Idle Feature";
    public static final String WRITE_SN_TO_SEC_BLE = "Write SN to Second Ble";
    public static final String WRITE_MN_TO_SEC_BLE = "Write Device Model to Second Ble";

    public static final String OI_AUTHENTICATION = "OI Authentication";

    public static final String PWD_FLAG = "1040";

    public static final int FLAG_PASSWORD_128BIT_ENCRYPTED = 1024;

    public static final String CURRENT_INSTANCE = "current instance";
    public static final String CURRENT_INSTANCE_SD = "current instance sd";
    /**
     * Intents are matched by their exact action string, so these values must match the strings
     * used by whichever component sends or receives each action.
     */
    public static final String HON_SETUP_STATUS = "com.honeywell.setup.intent.action.SETUP_PROGRESS";
    public static final String ACTION_EXPORT_XML = "com.honeywell.ezconfig.intent.action.EXPORT_XML";
    public static final String ACTION_EXPORT_XML_RETURN = "com.honeywell.ezconfig.intent.action.EXPORT_APP_CONFIG";
    public static final String ACTION_EXPORT_XML_END = "com.honeywell.tools.fmd.exportxmlfinished";
    public static final String ACTION_IMPORT_XML = "com.honeywell.ezconfig.intent.action.IMPORT_XML";

    public static final String ACTION_EXPORT_INT_XML = "com.honeywell.ezconfig.intent.action.EXPORT_INT_XML";
    public static final String ACTION_IMPORT_INT_XML = "com.honeywell.ezconfig.intent.action.IMPORT_INT_XML";

    public static final String ACTION_STOP_SERVICE = "com.honeywell.intent.action.stopservice";//just stop the service
    public static final String ACTION_STOP_SERVICE_SD = "com.honeywell.intent.action.stopservice.socialdistancing";
    public static final String ACTION_STOP_SERVICE_TM = "com.honeywell.intent.action.stopservice.transmitter";
    public static final String ACTION_DEVICE_STATE_IDLE = "com.honeywell.intent.action.devicestate.idle";
    public static final String ACTION_DEVICE_STATE_MOTION = "com.honeywell.intent.action.devicestate.motion";
    public static final String ACTION_CONFIG_FINISHED = "com.honeywell.tools.fmdxml.finished";
    /**
     * Evaluated once at class initialization from Environment.getExternalStorageDirectory(),
     * despite the INTERNAL prefix. Every path below that starts from this root is fixed at that
     * moment.
     */
    public static final String INTERNAL_STORAGE_ROOT =  Environment.getExternalStorageDirectory().getPath();
    public static final String INTERNAL_DOWNLOAD_DIRECTORY = FMDConstants.INTERNAL_STORAGE_ROOT + File.separator  + "Download";
    public static final String INTERNAL_XML_DIRECTORY = INTERNAL_STORAGE_ROOT + File.separator  + "honeywell" + File.separator + "ezconfig" + File.separator +  "generated";
    /**
     * XML_FMD and RML_FMD are declared further down, but they are compile-time constants, so they
     * already hold their values here. For example, this path becomes <root>/…/generated/FMD.xml
     * and FMD_RML_PATH becomes <root>/…/generated/FMD_Defaults.xml.
     */
    public static final String FMD_XML_PATH = INTERNAL_XML_DIRECTORY + File.separator + FMDConstants.XML_FMD;
    public static final String FMD_RML_PATH = INTERNAL_XML_DIRECTORY + File.separator + FMDConstants.RML_FMD;
    public static final String IPSM_ROOT = "/storage/IPSM";
    /**
     * Repeats the IPSM_ROOT literal rather than referencing it, so changing IPSM_ROOT alone leaves
     * this directory unchanged.
     */
    public static final String IPSM_XML_DIRECTORY = "/storage/IPSM"  + File.separator + "honeywell" + File.separator + "ezconfig" + File.separator +  "generated";
    public static final String RECOVERY_PATH = "/cache/recovery";


    public static final String KEY_FILE_NAME = "xmlfilename";
    /**
     * Built from TAG, which gives "FMD.xml" and "FMD_Defaults.xml". Changing TAG also renames both
     * files and the paths built from them.
     */
    public static final String XML_FMD = TAG + ".xml";
    public static final String RML_FMD = TAG + "_Defaults.xml";
    public static final String TYPE_SAMPLE_INTERVAL ="STRING_SAMPLE_INTERVAL";

    /**
     * Positions inside each FMD_MAP value array: element 0 holds the type tag and element 1 holds
     * the help text.
     */
    public static final int INDEX_DATA_TYPE = 0;
    public static final int INDEX_DES = 1;
    /**
     * As a compile-time constant this flag is copied into each class that reads it, so changing it
     * requires recompiling those classes. The same holds for every static final String and int
     * here.
     */
    public static final boolean RML_GENERATE_FILE = false;
    /**
     * Type tags stored at INDEX_DATA_TYPE in FMD_MAP entries. TYPE_ZIP is a file extension, not a
     * tag.
     */
    public static final String TYPE_NONE = "NONE";
    public static final String TYPE_INT = "INT";
    public static final String TYPE_INT_GT_1 = "INT_POS_1";
    public static final String TYPE_INT_1_TO_3 = "INT_1_TO_3";
    public static final String TYPE_DOUBLE = "DOUBLE";
    public static final String TYPE_ZIP = ".zip";

    public static final String PACKAGE_NAME_DIRECTION_APP="com.honeywell.beacondirection";

    /**
     * Pair of task codes: 0 for start and 1 for stop.
     */
    public static final int TASK_START = 0;
    public static final int TASK_STOP = 1;

    /**
     * Several FMD_MAP entries use the literal "BOOLEAN" instead of this constant. Renaming the tag
     * here without changing those literals would split the boolean entries into two tags.
     */
    public static final String TYPE_BOOLEAN = "BOOLEAN";
    public static final String TYPE_INT_MIN_60 ="INT_POS_60";
    public static final String TYPE_INT_1_TO_300 ="INT_POS_1_300";
    public static final String TYPE_INT_SECS_MIN ="INT_SECS_MIN";
    public static final String TYPE_INT_0_TO_NEG_120 ="INT_0_TO_NEG_120";
    public static final String VIBRATE = "Vibrate";
    public static final String FLASHLIGHT = "Flash Light";
    public static final String BEEP = "Beep";
    public static final String SCREENLIGHT = "Screen Light";
    public static final String EZ_PROVIDER_PACAKGE = "com.honeywell.tools.ezprovider";

    /**
     * Each notification channel id is paired with a display name. On Android a created channel
     * keeps its id, so changing an id here produces a separate channel.
     */
    public static final String CHANNEL_ID = "Transmitter_01";
    public static final String CHANNEL_ID_STOP_ACTION = "Transmitter_02";
    public static final String CHANNEL_NAME_STOP_ACTION = "Channel_Transmitter2";
    public static final String CHANNEL_NAME = "Channel_Transmitter";
    public static final String BLUETOOTH_CHANNEL_ID = "Transmitter_BL_01";
    public static final String BLUETOOTH_CHANNEL_NAME = "Transmitter_BL_Channel";

    public static final String PERSIST_XML_BASE_VERIOSN = "1";

    /**
     * Lower-case attribute names for ConfigDoc items, distinct from the capitalised
     * RML_ATTRIBUTE_NAME and RML_ATTRIBUTE_VALUE.
     */
    public static final String XML_ATTRIBUTE_NAME = "name";
    public static final String XML_ATTRIBUTE_DESC = "desc";
    public static final String XML_ATTRIBUTE_FLAGS = "flags";
    public static final String XML_ATTRIBUTE_LIST = "list";
    public static final String NAME_HONEYWELL_SETTINGS = "Honeywell Settings";
    public static final String DO_NOT_SHOW_ALERT_DIALOG_BLUETOOTH_ON = "not_show_notification_bluetooth_on";
    public static final String SERVICE_RESTARTED_WHEN_BT_ON = "Service Restarted When BT on";
    public static final String DO_NOT_SHOW_ALERT_DIALOG_BLUETOOTH_OFF = "not_show_notification_bluetooth_off";
    public static final String SHOW_NOTIFICATIONS = "show_notifications";
    public static final String CLEAR_ALL_EVENT = "Clear All Event";
    public static final String MODIFIED_PASSKEY = "modified_passkey";

    /**
     * Notification ids, declared mutable. The values are all distinct, and each social distancing
     * variant is its base id plus one, for example BtOnNotifyId 121 and BtOnNotifyIdSD 122. On
     * Android, posting a notification with an id already in use replaces that notification, so two
     * ids that became equal would overwrite each other.
     */
    public static int BtOnNotifyId = 121;
    public static int BtOffNotifyId = 131;
    public static int BtOnNotifyIdSD = 122;
    public static int BtOffNotifyIdSD = 132;
    public static int ServiceStart = 141;
    public static int ServiceStop = 151;
    public static int ServiceCannotStart = 161;
    public static int ServiceStartSD = 142;
    public static int ServiceStopSD = 152;
    public static int ServiceCannotStartSD = 162;
    public static int ServiceRestarted = 171;
    public static int ServiceRestartedSD = 172;
    public static int ServiceCannotReStart = 181;
    public static int ServiceCannotReStartSD = 182;
    public static int LocationOffNotifyId = 191;
    public static int LocationOffNotifyIdSD = 192;
    public static int TransmitterServiceNeedToStart = 201;
    /**
     * The only id outside the 121–201 block.
     */
    public static int ScanningFail = 521;

    /**
     * Built with double-brace initialization, an anonymous HashMap subclass whose instance
     * initializer runs once when this static field is assigned. The map is public, static and not
     * final, so any code can replace it or change its entries.
     */
    public static HashMap<String, String[]> FMD_MAP = new HashMap<String, String[]>() {
        {
            // Each key is a distinct constant, so no put overwrites an earlier one. Each value
            // array is laid out as {type tag, help text}.
            put(PASSKEY, new String[]{TYPE_NONE,"Set passkey,maximum 19 characters are allowed"});
            put(RANGE_SCAN_TIME, new String[]{TYPE_INT_1_TO_300,"Set the scan time (in second) to find the range of the device."});
            put(REFRESHINTERVAL_OFFLINEMODE, new String[]{TYPE_INT_1_TO_300,"set refresh interval time for updating the device list in offline mode."});
            put(SERVICE, new String[]{"BOOLEAN","Set 1 to Start Service,and 0 to Stop Service"});
            put(TX_POWER, new String[]{TYPE_INT_0_TO_NEG_120, "Set the RSSI @ 1 meter value in dBm for Primary Ble,minimum value is -120 and maximum value is -10.Please set default value -59 for TxPowerLevel High,-65 for TxPowerLevel Medium,-78 for TxPowerLevel Low,else set measured RSSI @1M value for corresponding TxPowerLevel."});
            put(TX_POWER_SEC, new String[]{TYPE_INT_0_TO_NEG_120, "Set the RSSI @ 1 meter value in dBm for Secondary Ble,minimum value is -120 and maximum value is -10.Please set default value -61 for TxPowerLevel High,-63 for TxPowerLevel Medium,-69 for TxPowerLevel Low,else set measured RSSI @1M value for corresponding TxPowerLevel."});
            put(TX_POWER_LEVEL, new String[]{TYPE_INT_1_TO_3, "Set the Transmission Power Level.1 = Low ,2 = Medium,3 = high.Default is high"});
            put(ENABLE_ADVERTISEMENT_IN_CHARGING, new String[]{"BOOLEAN","Set 1 to enable transmitting beacons when device is in charging and 0 to not transmit beacons when device is in charging"});
            put(SD_SERVICE, new String[]{"BOOLEAN","Set 1 to Start Service,and 0 to Stop Service"});
            put(SCANPERIOD, new String[]{TYPE_INT_MIN_60,"Set the scan period in secs,minimum value is 60 secs,default value is 120 secs"});
            put(SOCIAL_DISTANCING_LIMIT, new String[]{TYPE_DOUBLE,"Set the social distancing limit in meters,default value is 1.8288 meters"});

            // The string fragments are concatenated into a single help text at INDEX_DES. The type
            // tag is TYPE_SAMPLE_INTERVAL rather than a numeric tag.
            put(SAMPLE_INTERVAL, new String[]{TYPE_SAMPLE_INTERVAL,"Set the Scan interval ex:{60,60,60,60} so for every min for 4 times it will scan for particular device which is in close proximity." +
                    "if value is not in proper format it will scan with previously set scan minimum interval value is 30" + "interval,default value is {30,60,120,300,600,1800,3600,7200}"});
            put(CLEAR_ALL_EVENT, new String[]{"BOOLEAN","clear all event,set 0 to never clear ,set 1 to clear every time service restarts itself, default value is 0(never clear)"});
            put(DISTANCE_AVG_TIME, new String[]{TYPE_INT_SECS_MIN,"Set the Response time for Beacons distance in secs.minimum value is 2secs and maximum value is 5min," +
                    "Default value is 30secs"});
            // Evaluated once, when the map is built. If it returns false, both device idle keys
            // are missing, so a lookup of either key returns null.
            if (Utils.isGravitySensorAvailable()) {
                put(ENABLE_DEVICE_IDLE_DETECT_FEATURE, new String[]{"BOOLEAN", "Set 1 to enable Device Idle feature and 0 to disable Device Idle feature." +
                        "Please start Transmitter service as well" + "for Device Idle feature to work." + "This feature is supported only for devices which has gravity sensor."});
                put(DEVICE_IDLE_DETECT_INTERVAL, new String[]{TYPE_INT_GT_1, "Set the device idle detect interval i.e after how much interval device will be detected as idle if it is in idle." + "Set in minutes." + "Default is 2 minutes."});
            }
            put(BEEP, new String[]{"BOOLEAN","Set 1 to ring the device and 0 to disable ringing the device when device is found,default is true"});
            put(VIBRATE, new String[]{"BOOLEAN","Set 1 to vibrate the device and 0 to disable vibrating the device when device is found,default is false"});
            put(FLASHLIGHT, new String[]{"BOOLEAN","Set 1 to flash torch light of device and 0 to disable when device is found ,default is false"});
            put(SCREENLIGHT, new String[]{"BOOLEAN","Set 1 to Flicker Screen light of device and 0 to disable when device is found default is false"});
            put(SHOW_NOTIFICATIONS, new String[]{"BOOLEAN","Set 1 to show notifications and 0 to not show notifications,default is 1"});
            put(WRITE_SN_TO_SEC_BLE, new String[]{"BOOLEAN","Set 1 to write device serial number to 2nd Ble ,0 to not"});
            put(WRITE_MN_TO_SEC_BLE, new String[]{"BOOLEAN","Set 1 to write device model number to 2nd Ble ,0 to not"});
            // This entry alone has a third element, "0", so its array length is 3. Only indexes 0
            // and 1 have named constants.
            put(OI_AUTHENTICATION, new String[]{"BOOLEAN","OI Authentication set as 1 to bypass login, OI Authentication as 0 to use login, default is 0", "0"});
        }
    };
}
