/*
 * Exports the settings as an RML XML document through an XmlSerializer. Alongside it, the same
 * pass writes a JavaScript help map and one HTML help page for each setting key it knows, into the
 * directory from getDirPath. writeFile(XmlSerializer) drives everything: it copies the data model
 * asset, writes a Boundary header, then a Commands section whose nested Name/Value groups each
 * wrap a Nouns block of key entries. The indentSpace field is shared state: addNouns raises it,
 * endTag lowers it, and changeLine turns it into a newline plus spaces written as text.
 * openJsMapFile must run before the addKey calls and closeJsmapFile after the last one, and mGroup
 * must be set before each group's keys because it prefixes every map entry.
 */
package com.honeywell.tools.beacontransmitter.XmlUtilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

/**
 * Overrides the element-writing hooks of FMDXMLWriter so that entries come out as Name elements
 * holding a nested Value, and adds the help map and help pages to the writeFile hook.
 */
public class FMDRMLWriter extends FMDXMLWriter {
    public static final String TAG = "FMDRMLWriter";
    /**
     * The platform line separator, written as text content by changeLine and endTag; the JS map
     * file uses a literal "\n" instead.
     */
    private final String enter = System.getProperty("line.separator");
    /**
     * Number of spaces written after each manual line break; while it is 0, changeLine and endTag
     * add no whitespace, so the header entries written before writeFile sets it to 4 stay
     * unindented.
     */
    private int indentSpace = 0;
    /**
     * Indentation step per nesting level; addNouns adds it twice and endTag removes it once per
     * closing tag.
     */
    private static final int INDENT_SPACE_VALUE = 2;
    /**
     * File name of the help map, created in the same directory as the help pages.
     */
    private static final String HELP_MAP_JS_FILE = "FMD_Help_en-us.js";
    private static final String ADDITIONAL_DETAILS = "help\" : \"/help/en-us/FMD_";
    public static final String HONEYWELL_SETTINGS = "/Honeywell Settings/";
    /**
     * Path prefix such as "/FMD/Common/" that addKey puts before each key in a map entry;
     * writeFile reassigns it before each group's keys.
     */
    private String mGroup;
    /**
     * Writer for the help map; null until openJsMapFile succeeds, and writeFile(String) and
     * closeJsmapFile both skip their work while it is null.
     */
    private FileWriter helpJSFileWrite;

    /**
     * The context goes to the parent; writeFile reads it back through getContext to reach the app
     * assets.
     */
    public FMDRMLWriter(Context context) {
        super(context);
    }

    /**
     * Opens an element and adds one attribute but does not close it, so the caller owns the end
     * tag; the RML root opened this way is closed only by endDocument. Errors are logged and
     * swallowed, which can leave the serializer mid-element.
     */
    @Override
    void addFileStartTagWithAttribute(XmlSerializer xmlSerializer, String startTag, String attrName, String attrValue) {
        try {
            xmlSerializer.startTag("", startTag);
            xmlSerializer.attribute("", attrName, attrValue);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Writes <Name a2="v2" a="v">description<Value>txtValue</Value></Name>, with the second
     * attribute pair placed before the first, and no manual line breaks.
     */
    @Override
    void addFileKeyWithAttributeText(XmlSerializer xmlSerializer, String description, String txtValue, String attrName, String attrValue, String attrName2, String attrValue2) {
        try {
            xmlSerializer.startTag("", "Name");
            xmlSerializer.attribute("", attrName2, attrValue2);
            xmlSerializer.attribute("", attrName, attrValue);
            xmlSerializer.text(description);
            xmlSerializer.startTag("", "Value");
            xmlSerializer.text(txtValue);
            xmlSerializer.endTag("", "Value");
            xmlSerializer.endTag("", "Name");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Writes one complete Key element whose name, two attribute pairs and list string are all
     * attributes, with the value as its text.
     */
    @Override
    void addFileKeyWithAttributeList(XmlSerializer xmlSerializer, String name, String value, String attrName, String attrValue, String attrName2, String attrValue2, String listString) {
        try {
            xmlSerializer.startTag("", "Key");
            xmlSerializer.attribute("", "name", name);
            xmlSerializer.attribute("", attrName, attrValue);
            xmlSerializer.attribute("", attrName2, attrValue2);
            xmlSerializer.attribute("", "list", listString);

            // A null value becomes empty text, so the element still gets a text node and the
            // serializer is never handed null.
            if (value == null) {
                xmlSerializer.text("");
            } else {
                xmlSerializer.text(value);
            }
            xmlSerializer.endTag("", "Key");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Same layout as addKeyWithValue but with one attribute on Name and without the changeLine
     * whitespace.
     */
    @Override
    void addKeyWithAttribute(XmlSerializer xmlSerializer, String key, String attrName, String attrValue, String value) {
        try {
            xmlSerializer.startTag("", "Name");
            xmlSerializer.attribute("", attrName, attrValue);
            xmlSerializer.text(key);
            xmlSerializer.startTag("", "Value");
            xmlSerializer.text(value);
            xmlSerializer.endTag("", "Value");
            xmlSerializer.endTag("", "Name");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Writes a complete Name/Value pair, calling changeLine before <Name>, before <Value> and
     * before </Name>. With indentSpace 8, each of those three gets a newline and 8 spaces; with 0,
     * as in the Boundary and Subject headers, nothing extra is written.
     */
    @Override
    void addKeyWithValue(XmlSerializer xmlSerializer, String key, String value) {
        try {
            changeLine(xmlSerializer);
            xmlSerializer.startTag("", "Name");
            xmlSerializer.text(key);
            changeLine(xmlSerializer);
            xmlSerializer.startTag("", "Value");
            xmlSerializer.text(value);
            xmlSerializer.endTag("", "Value");
            changeLine(xmlSerializer);
            xmlSerializer.endTag("", "Name");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Like addKeyWithValue but leaves Name open, so the Nouns block that follows nests inside it;
     * each call needs a later endTag(serializer, "Name").
     */
    void addStartKeyValue(XmlSerializer xmlSerializer, String key, String value) {
        try {
            changeLine(xmlSerializer);
            xmlSerializer.startTag("", "Name");
            xmlSerializer.text(key);
            changeLine(xmlSerializer);
            xmlSerializer.startTag("", "Value");
            xmlSerializer.text(value);
            xmlSerializer.endTag("", "Value");
            changeLine(xmlSerializer);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Takes the value from FMDUpdater.getConfigureValue. If that lookup throws, the catch leaves
     * item null, so no map line is written and the key goes out with an empty value.
     */
    void addKey(XmlSerializer xmlSerializer, String key) {
        FMDOutItem item = null;
        try {
            item = FMDUpdater.getConfigureValue(key);
            // With mGroup "/FMD/Common/" and key "Pass Key", this writes "/FMD/Common/Pass
            // Key/help" : "/help/en-us/FMD_Pass_Key.htm", keeping spaces in the path but replacing
            // them in the page name.
            writeFile("\"" + mGroup + key + "/help\" : \"/help/en-us/FMD_" + key.replace(" ", "_") + ".htm\",");
        } catch (Exception e) {
        }
        // Both a missing item and a missing value fall back to an empty Value element.
        if (item != null && item.value != null) {
            addKeyWithValue(xmlSerializer, key, item.value);
        } else {
            addKeyWithValue(xmlSerializer, key, "");
        }

        // Only keys present in getEPMap get a help page, named FMD_<key with underscores>.htm to
        // match the target in the map entry.
        String[] keyDescription = getEPMap().get(key);
        if (keyDescription != null) {
            createHelpFile(replaceHtmlKeys(keyDescription[0], keyDescription[1], keyDescription[2]), key.replace(" ", "_"));
        }
    }

    /**
     * Overload used by writeFile with a caller-supplied value; the order is map entry, then XML
     * pair, then help page.
     */
    void addKey(XmlSerializer xmlSerializer, String key, String value) {
        writeFile("\"" + mGroup + key + "/help\" : \"/help/en-us/FMD_" + key.replace(" ", "_") + ".htm\",");
        addKeyWithValue(xmlSerializer, key, value);

        String[] keyDescription = getEPMap().get(key);
        if (keyDescription != null) {
            createHelpFile(replaceHtmlKeys(keyDescription[0], keyDescription[1], keyDescription[2]), key.replace(" ", "_"));
        }
    }

    /**
     * Writes the opening of the app.i18n_help object plus the EXMVersion entry, because that key
     * is written directly by writeFile rather than through addKey. If the file cannot be opened,
     * the field keeps its previous value (null on first use) and later map lines are skipped.
     */
    private void openJsMapFile() {
        try {
            String path = getDirPath();
            path = path + "/" + HELP_MAP_JS_FILE;

            // An existing file is replaced, so each export writes one object.
            helpJSFileWrite = new FileWriter(path);
            helpJSFileWrite.write("app.i18n_help = {\n" + "\"/Tool Version/EXMVersion/help\" : \"/help/en-us/FMD_EXMVersion.htm\"," + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Appends one line followed by "\n"; an IOException drops that line without being logged.
     */
    public void writeFile(String line) {
        try {
            if (helpJSFileWrite != null) {
                helpJSFileWrite.write(line + "\n");
            }
        } catch (IOException e) {
        }
    }

    /**
     * Closes the object opened in openJsMapFile. Call it only after the last addKey. Does nothing
     * while the map writer is null.
     */
    public void closeJsmapFile() {
        try {
            if (helpJSFileWrite == null) return;
            helpJSFileWrite.write("}");
            // Closing flushes the buffered FileWriter, so the entries and the closing brace reach
            // the file only through this call.
            helpJSFileWrite.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Fills the three placeholders of getHtmlPage. A null description becomes a single space
     * because String.replace throws on a null replacement; header and default are not guarded, and
     * every getEPMap entry supplies both. For "Tx Power Level", the page shows the header "Tx
     * Power Level" and the default "3".
     */
    private String replaceHtmlKeys(String header, String description, String defaultValue) {
        String data = getHtmlPage();

        if (description == null)
            return data.replace("$Header", header).replace("$Description", " ").replace("$DefaultValue", defaultValue);
        else
            return data.replace("$Header", header).replace("$Description", description).replace("$DefaultValue", defaultValue);
    }

    /**
     * Writes one page to FMD_<fileName>.htm, replacing any existing file. Exceptions are printed,
     * and the finally block closes the writer whether or not the write succeeded.
     */
    private void createHelpFile(String keyDescription, String fileName) {
        FileWriter fileWriter = null;
        try {
            String path = getDirPath();
            path = path + "/" + "FMD_" + fileName + ".htm";
            fileWriter = new FileWriter(path);
            fileWriter.write(keyDescription);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    Log.e("FMD", "createHelpFile: exception while writing to file");
                }
            }
        }
    }

    /**
     * Builds a new map on every call, twice per addKey, keyed by the exact strings passed to
     * addKey, including case and spaces. Each value is {header, description, default}; the header
     * can differ from the key, as with "Scan Interval", whose header is "SampleInterval".
     */
    private HashMap<String, String[]> getEPMap() {
        HashMap<String, String[]> contextSensitiveHelp = new HashMap<>();
        contextSensitiveHelp.put("Pass Key", new String[]{"Pass Key", "set passkey,maximum 19 characters are allowed", ""});
        contextSensitiveHelp.put("Scan time for range", new String[]{"Scan time for range", "Set the scan time (in second) to find the range of the device.", "120"});
        contextSensitiveHelp.put("RefreshInterval_Offlinemode", new String[]{"RefreshInterval_Offlinemode", "set refresh interval time for updating the device list in offline mode.", "15"});
        contextSensitiveHelp.put("Start Or Stop Service", new String[]{"StartOrStop Service", "Set 1 to Start Service and 0 to Stop Service", "0"});
        contextSensitiveHelp.put("Primary RSSI@ 1M", new String[]{"Primary RSSI@ 1M", "Set the RSSI @ 1 meter value in dBm for Primary Ble,minimum value is -120 and maximum value is -10.Please set default value -59 for TxPowerLevel High,-65 for TxPowerLevel Medium,-78 for TxPowerLevel Low,else set measured RSSI @1M value for corresponding TxPowerLevel.", "-59"});
        contextSensitiveHelp.put("Secondary RSSI@ 1M", new String[]{"Secondary RSSI@ 1M", "Set the RSSI @ 1 meter value in dBm for Secondary Ble.Applicable only for CT40XP device,minimum value is -120 and maximum value is -10.Please set default value -61 for TxPowerLevel High,-63 for TxPowerLevel Medium,-69 for TxPowerLevel Low,else set measured RSSI @1M value for corresponding TxPowerLevel.", "-61"});
        contextSensitiveHelp.put("Tx Power Level", new String[]{"Tx Power Level", "Set the Transmission Power Level.1 = Low ,2 = Medium,3 = high", "3"});
        contextSensitiveHelp.put("Beep", new String[]{"Beep", "Set 1 to ring the device and 0 to disable ringing the device when device is found", "1"});
        contextSensitiveHelp.put("Vibrate", new String[]{"Vibrate", "Set 1 to vibrate the device and 0 to disable vibrating the device when device is found", "0"});
        contextSensitiveHelp.put("Flash Light", new String[]{"Flash Light", "Set 1 to flash torch light of device and 0 to disable when device is found", "0"});
        contextSensitiveHelp.put("Screen Light", new String[]{"Screen Light", "Set 1 to Flicker Screen light of device and 0 to disable when device is found", "0"});
        contextSensitiveHelp.put("Enable Transmitting beacons in charging", new String[]{"Enable Transmitting Beacons When Device is charging", "Set 1 to enable transmitting beacons when device is in charging and 0 to not transmit beacons when device is in charging", "1"});
        contextSensitiveHelp.put("Write SN to Second Ble", new String[]{"Write SN to Second Ble", "Set 1 to write device serial number to 2nd Ble ,0 to not", "0"});
        contextSensitiveHelp.put("Write Device Model to Second Ble", new String[]{"Write Device Model to Second Ble", "Set 1 to write device model number to 2nd Ble ,0 to not", "0"});
        contextSensitiveHelp.put("show_notifications", new String[]{"show_notifications", "Set 1 to show notifications and 0 to not show notifications,default is 1", "1"});
        contextSensitiveHelp.put("OI Authentication", new String[]{"OI authentication", "OI Authentication set as 1 to bypass login, OI Authentication as 0 to use login, default is 0", "0"});
        contextSensitiveHelp.put("Start Or Stop Social Distancing Service", new String[]{"Start Or Stop socialDistancing Service", "Set 1 to Start Service and 0 to Stop Service", "0"});
        contextSensitiveHelp.put("Scan Period", new String[]{"Scan Period", "Set the scan period in secs,minimum value is 60 secs,default value is 120 secs", "120"});
        contextSensitiveHelp.put("Social Distancing Limit", new String[]{"Social Distancing Limit", "Set the social distancing limit in meters,default value is 1.8288 meters", "1.8288"});
        contextSensitiveHelp.put("Scan Interval", new String[]{"SampleInterval", "Set the Scan interval ex:{60,60,60,60} so for every min for 4 times it will scan for particular device which is in close proximity.if value is not in proper format it will scan with previously set scan interval,default minimum interval value is 30.value is {30,60,120,300,600,1800,3600,7200}", "{30,60,120,300,600,1800,3600,7200}"});
        contextSensitiveHelp.put("Response time for Beacons distance", new String[]{"Response time for Beacons distance", "Set the Response time for Beacons distance in secs.Minimum value is 2secs and maximum value is 5min,Default value is 30secs", "30"});
        contextSensitiveHelp.put("Device Idle Feature", new String[]{"Enable Device Idle Feature", "Set 1 to enable Device Idle feature and 0 to disable Device Idle feature.Please start Transmitter service as well for Device Idle feature to work.This feature is supported only for devices which has Gravity sensor and Rmd sensor.", "0"});
        contextSensitiveHelp.put("Detect Device Idle Interval", new String[]{"Device Idle Detect Interval", "Set the device Idle detect interval i.e after how much interval device will be detected as Idle if it is in Idle stateSet in minutes.Default is 2 minutes.This feature is supported only for devices which has Gravity sensor and Rmd sensor.", "2"});
        contextSensitiveHelp.put("Clear All Event", new String[]{"Clear All Event", "clear all event, set 0 to never clear ,set 1 to clear every time service restarts itself, default value is 0(never clear)", "0"});
        return contextSensitiveHelp;
    }

    /**
     * Copies the FMD_DataModel.xml asset into the target directory and then asks the media scanner
     * to index the new file.
     */
    @SuppressWarnings("all")
    private void copyDataModelFile(final Context context, String path) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;

        final String newFileName = path + File.separator + "FMD_DataModel.xml";
        try {
            in = assetManager.open("FMD_DataModel.xml");
            out = new FileOutputStream(newFileName);
            // The output file is created before this check, so an asset reporting 0 available
            // bytes leaves an empty file behind.
            if (in != null && in.available() > 0) {
                // available() sizes the buffer, capped at 10 MB; the read loop continues until -1,
                // so a 25 MB asset is still copied in several reads through a 10 MB buffer.
                int assestLength = in.available();
                // copy buffer is capped at 10 MB
                assestLength = assestLength > 10 * 1024 * 1024 ? 10 * 1024 * 1024 : assestLength;
                byte[] buffer = null;
                try {
                    buffer = new byte[assestLength];
                } catch (Exception e) {
                    Log.e(TAG, "Exception " + e.getMessage());
                }
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception " + e.getMessage());
                }
            if (out != null)
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception " + e.getMessage());
                } finally {
                    // Placed in the finally of the close, so the scan is requested even when close
                    // fails, but only if the output stream was opened.
                    MediaScannerConnection.scanFile(context, new String[]{newFileName}, null, null);
                }
        }
    }

    /**
     * Emits the newline and indentSpace spaces as text nodes, so this indentation becomes part of
     * the document content.
     */
    private void changeLine(XmlSerializer serializer) {
        try {
            if (indentSpace > 0) {
                serializer.text(enter);
                for (int i = 0; i < indentSpace; i++) {
                    serializer.text(" ");
                }
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Lowers indentSpace before writing the break, so a closing tag lines up with its start tag.
     * For example, after keys at 16, </Nouns> is written at 14 and the following </Name> at 12.
     */
    private void endTag(XmlSerializer serializer, String tag) {
        try {
            if (indentSpace > 0) {
                indentSpace -= INDENT_SPACE_VALUE;
                serializer.text(enter);
                for (int i = 0; i < indentSpace; i++) {
                    serializer.text(" ");
                }
            }
            serializer.endTag("", tag);
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Adds one step before the Nouns start tag and another after it, so the tag sits one level
     * below its Name and its entries one level below it. A net +4 is balanced by the later endTag
     * calls for Nouns and Name, each removing 2.
     */
    private void addNouns(XmlSerializer serializer) {
        try {
            indentSpace += INDENT_SPACE_VALUE;
            changeLine(serializer);
            serializer.startTag("", "Nouns");
            indentSpace += INDENT_SPACE_VALUE;
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void writeFile(XmlSerializer xmlSerializer) {
        try {
            // Runs first; failures are logged inside the copy and do not stop the export.
            copyDataModelFile(getContext(), getDirPath());

            // Both the calendar and the formatter use the default time zone, so the Z pattern
            // appends that zone's offset in +hhmm form.
            Calendar c = new GregorianCalendar();
            TimeZone timeZone = c.getTimeZone();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            sdf.setTimeZone(timeZone);
            String dateTime = sdf.format(new Date());

            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // The RML root, the Commands element, the "Set" Name and the first Nouns block are
            // never closed explicitly; endDocument closes them.
            addFileStartTagWithAttribute(xmlSerializer, "RML", "Name", "FMD");

            xmlSerializer.startTag("", "Boundary");
            addKeyWithValue(xmlSerializer, "Namespace", "Honeywell Settings");
            addKeyWithValue(xmlSerializer, "Version", "1.0");
            addKeyWithValue(xmlSerializer, "DateTime", dateTime);
            xmlSerializer.endTag("", "Boundary");

            xmlSerializer.startTag("", "Commands");
            xmlSerializer.startTag("", "Subject");
            addKeyWithValue(xmlSerializer, "Subsystem", "FMD");
            addKeyWithValue(xmlSerializer, "Version", "1.0");
            xmlSerializer.endTag("", "Subject");

            xmlSerializer.startTag("", "Boundary");
            addKeyWithValue(xmlSerializer, "MessageToken", "");
            xmlSerializer.endTag("", "Boundary");

            xmlSerializer.startTag("", "Name");
            xmlSerializer.text("Set");

            // Manual indentation starts here, so only the elements below get changeLine
            // whitespace.
            indentSpace = 4;

            // Tool Version group: a Group Name left open, a Nouns block holding EXMVersion, then
            // the two endTag calls that close both. EXMVersion bypasses addKey, so it gets no help
            // page.
            addNouns(xmlSerializer);
            addStartKeyValue(xmlSerializer, "Group", "Tool Version");
            addNouns(xmlSerializer);
            addKeyWithValue(xmlSerializer, "EXMVersion", "1.0.1");

            endTag(xmlSerializer, "Nouns");
            endTag(xmlSerializer, "Name");

            // The FMD group opens at the same level as Tool Version and stays open around the four
            // subgroups until the endTag calls after Common.
            addStartKeyValue(xmlSerializer, "Group", "FMD");
            addNouns(xmlSerializer);

            //Add FMDTransmitter data
            addStartKeyValue(xmlSerializer, "Group", "FMDTransmitter");
            addNouns(xmlSerializer);

            // Must come before the first addKey, or each map line is dropped by writeFile(String).
            openJsMapFile();
            // Set before the group's keys so that each map entry gets this group's path.
            mGroup = "/FMD/FMDTransmitter/";
            // The values passed in each group match the default column in getEPMap, so the XML
            // value and the help page's default agree; changing one means changing the other.
            addKey(xmlSerializer, "Start Or Stop Service", "0");
            addKey(xmlSerializer, "Primary RSSI@ 1M", "-59");
            addKey(xmlSerializer, "Secondary RSSI@ 1M", "-61");
            addKey(xmlSerializer, "Tx Power Level", "3");
            addKey(xmlSerializer, "Beep", "1");
            addKey(xmlSerializer, "Vibrate", "0");
            addKey(xmlSerializer, "Screen Light", "0");
            addKey(xmlSerializer, "Flash Light", "0");
            addKey(xmlSerializer, "Enable Transmitting beacons in charging", "1");
            addKey(xmlSerializer, "Write SN to Second Ble", "0");
            addKey(xmlSerializer, "Write Device Model to Second Ble", "0");

            endTag(xmlSerializer, "Nouns");
            endTag(xmlSerializer, "Name");


            // add FMDDirection data
            addStartKeyValue(xmlSerializer, "Group", "FMDDirection");
            addNouns(xmlSerializer);
            mGroup = "/FMD/FMDDirection/";
            addKey(xmlSerializer, "Scan time for range", "120");
            addKey(xmlSerializer, "RefreshInterval_Offlinemode", "15");
            addKey(xmlSerializer, "OI Authentication", "0");

            endTag(xmlSerializer, "Nouns");
            endTag(xmlSerializer, "Name");

            // add socialDistancing data
            addStartKeyValue(xmlSerializer, "Group", "Social Distancing");
            addNouns(xmlSerializer);
            mGroup = "/FMD/Social Distancing/";
            addKey(xmlSerializer, "Start Or Stop Social Distancing Service", "0");
            addKey(xmlSerializer, "Scan Period", "120");
            addKey(xmlSerializer, "Social Distancing Limit", "1.8288");
            addKey(xmlSerializer, "Scan Interval", "{30,60,120,300,600,1800,3600,7200}");
            addKey(xmlSerializer, "Response time for Beacons distance", "30");
            addKey(xmlSerializer, "Device Idle Feature", "0");
            addKey(xmlSerializer, "Detect Device Idle Interval", "2");
            addKey(xmlSerializer, "Clear All Event", "0");

            endTag(xmlSerializer, "Nouns");
            endTag(xmlSerializer, "Name");

            // Add Common Data
            addStartKeyValue(xmlSerializer, "Group", "Common");
            addNouns(xmlSerializer);
            mGroup = "/FMD/Common/";
            addKey(xmlSerializer, "Pass Key", "");
            addKey(xmlSerializer, "show_notifications", "1");

            endTag(xmlSerializer, "Nouns");
            endTag(xmlSerializer, "Name");


            // These close the FMD group's Nouns and Name, leaving indentSpace at 8.
            endTag(xmlSerializer, "Nouns");
            endTag(xmlSerializer, "Name");
            // Closes the elements that are still open, as noted where the root is written.
            xmlSerializer.endDocument();

            xmlSerializer.flush();
            // Reached only when no exception got to the catch clauses below; in that case the map
            // writer stays open.
            closeJsmapFile();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * The HTML template with the $Header, $Description and $DefaultValue placeholders; its
     * stylesheet and image links are relative paths five directories up from the page.
     */
    private String getHtmlPage() {
        return "<html>\n" +
                "<head>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html\" charset=\"utf-8\">\n" +
                "<title>Context Sensitive Help</title>\n" +
                "<link rel=\"StyleSheet\" href=\"../../../../../css/help.css\"></head>\n" +
                "<body>\n" +
                "<h1><img src=\"../../../../../img/honeywell.png\" alt=\"\" height=\"30\" class=\"centered\"></h1>\n" +
                "<h2>$Header</h2>\n" +
                "<p class=\"help-body-text\">$Description</p>\n" +
                "<h3>Default Setting</h3>\n" +
                "<p class=\"help-body-text\">$DefaultValue</p>\n" +
                "</body>\n" +
                "</html>\n";
    }
}
