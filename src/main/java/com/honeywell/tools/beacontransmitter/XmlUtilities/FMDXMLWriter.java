/*
 * Writes the configuration cached in FMDUpdater as a ConfigDoc XML document that FMDXMLReader can
 * read back. writeFile opens the root element; then, for each Section, it opens the tag, writes
 * one Key per setting through the add helpers and closes the Section itself. The cache-backed
 * helpers look each setting up with FMDUpdater.getConfigureValue and write nothing when the lookup
 * returns null, so a setting missing from the cache is left out rather than written empty. Each
 * helper logs serializer exceptions and does not rethrow them.
 */
package com.honeywell.tools.beacontransmitter.XmlUtilities;

import android.content.Context;
import android.util.Log;

import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.Util.Utils;
import com.honeywell.tools.beacontransmitter.common.ItemProcess;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class FMDXMLWriter extends XMLWriter {

    public static final String TAG = "FMDXMLWriter";

    private Context mContext;

    public FMDXMLWriter(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Opens startTag with one attribute and leaves it open; the caller must later call endTag with
     * the same name, as writeFile does for each Section, or the serializer rejects the nesting.
     */
    void addFileStartTagWithAttribute(XmlSerializer serializer, String startTag, String attrname,String storeFileName)
    {

        try {
            serializer.startTag("", startTag);
            serializer.attribute("", attrname, storeFileName);
        } catch (IllegalArgumentException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        }

    }

    /**
     * Writes a Key with its name and two attributes whose names the caller chooses. A null Text is
     * written as empty text, which FMDXMLReader skips on import because it stores only non-empty
     * values.
     */
    void addFileKeyWithAttributeText(XmlSerializer serializer, String keyname,String Text, String attr1, String des, String attr2, String flag)
    {

        try {
            serializer.startTag("", "Key");
            serializer.attribute("", "name", keyname);
            serializer.attribute("", attr1, des);
            serializer.attribute("", attr2, flag);

            if (Text != null)
                serializer.text(Text);
            else
                serializer.text("");

            serializer.endTag("", "Key");
        } catch (IllegalArgumentException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        }


    }

    /**
     * Like addFileKeyWithAttributeText, plus a list attribute holding attr_list.
     */
    void addFileKeyWithAttributeList(XmlSerializer serializer, String keyname,String Text, String attr1, String des, String attr2, String flag, String attr_list)
    {

        try {
            serializer.startTag("", "Key");
            serializer.attribute("", "name", keyname);
            serializer.attribute("", attr1, des);
            serializer.attribute("", attr2, flag);
            serializer.attribute("", "list", attr_list);

            if (Text != null)
                serializer.text(Text);
            else
                serializer.text("");

            serializer.endTag("", "Key");
        } catch (IllegalArgumentException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        }


    }

    void addKeyWithValue(XmlSerializer serializer, String keyname, String keyvalue)
    {

    }

    /**
     * Writes a value supplied by the caller instead of a cached one; writeFile uses it for the
     * EXMVersion key.
     */
    void addKeyWithAttribute(XmlSerializer serializer, String keyname,String attr, String value, String keyvalue)
    {

        try {
            serializer.startTag("", "Key");
            serializer.attribute("", "name", keyname);
            serializer.attribute("", attr, value);
            serializer.text(keyvalue);

            serializer.endTag("", "Key");
        } catch (IllegalArgumentException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        }

    }

    /**
     * Writes the cached value and description with flags fixed at "16", the value every
     * cache-backed key in writeFile uses except Pass Key.
     */
    void addKeyWithDescFlag(XmlSerializer serializer, String keyname)
    {

        FMDOutItem itemvalue = FMDUpdater.getConfigureValue(keyname);

        if (itemvalue != null){
            addFileKeyWithAttributeText(serializer, keyname,
                    itemvalue.value, "desc",itemvalue.des, "flags", "16");
        }

    }

    /**
     * Same as addKeyWithDescFlag, except that a null cached value is replaced by defaultvalue.
     */
    void addKeyWithDescWithDefaultValue (XmlSerializer serializer, String keyname, String defaultvalue)
    {
        FMDOutItem itemvalue = FMDUpdater.getConfigureValue(keyname);

        if (itemvalue != null){
            if (itemvalue.value == null)
                addFileKeyWithAttributeText(serializer, keyname,defaultvalue, "desc",itemvalue.des, "flags", "16");
            else
                addFileKeyWithAttributeText(serializer, keyname, itemvalue.value, "desc",itemvalue.des, "flags", "16");
        }
    }

    /**
     * Same as addKeyWithDescFlag, but the caller chooses the flags value. A value whose flags
     * carry FLAG_PASSWORD_128BIT_ENCRYPTED is written encrypted, as FMDXMLReader decrypts it.
     */
    void addKeyWithDescWithFlagValue (XmlSerializer serializer, String keyname, String flag)
    {
        FMDOutItem itemvalue = FMDUpdater.getConfigureValue(keyname);

        if (itemvalue != null){
            String value = itemvalue.value;
            // flag must be a decimal string; a null value skips encryption and is then written as
            // empty text.
            if (value != null && (Integer.parseInt(flag) & FMDConstants.FLAG_PASSWORD_128BIT_ENCRYPTED) != 0) {
                value = ItemProcess.encrpyItemContent(value);
            }
            addFileKeyWithAttributeText(serializer, keyname, value, "desc",itemvalue.des, "flags", flag);
        }

    }

    /**
     * Writes listvalues as the list attribute and the cached value unchanged; unlike
     * addKeyWithDescWithFlagValue, it never encrypts.
     */
    void addKeyWithDescWithFlagAndList(XmlSerializer serializer, String keyname, String flag, String listvalues)
    {

        FMDOutItem itemvalue = FMDUpdater.getConfigureValue(keyname);

        if (itemvalue != null){
            addFileKeyWithAttributeList(serializer, keyname, itemvalue.value, "desc",itemvalue.des, "flags", flag, listvalues);
        }

    }

    @Override
    public void writeFile(XmlSerializer serializer){

        try {
            // The second argument marks the document standalone, and the indent feature puts each
            // nested Section and Key on its own line.
            serializer.startDocument("utf-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag("", "ConfigDoc");
            serializer.attribute("", "flags", "256");
            serializer.attribute("", "name", "FMD");
            serializer.attribute("", "version", "2");

            // The Tool Version section holds only EXMVersion, written as a fixed literal rather
            // than read from the cache.
            addFileStartTagWithAttribute (serializer, "Section", "name", "Tool Version");
            addKeyWithAttribute(serializer, "EXMVersion","flags","16","1.0.1");

            serializer.endTag("", "Section");

            addFileStartTagWithAttribute (serializer, "Section", "name", "FMDTransmitter");

            // These key names must match the name attributes that FMDXMLReader passes to
            // FMDUpdater.setUpdaterItem on import, since entries are stored under those names.
            addKeyWithDescFlag(serializer, "Start Or Stop Service");
            addKeyWithDescFlag(serializer, "Primary RSSI@ 1M");

            // The secondary RSSI key is written only on the listed models; one of them is matched
            // through the ro.model system property instead of Build.MODEL.
            if ("CT37".equalsIgnoreCase(android.os.Build.MODEL) || "CT47".equalsIgnoreCase(android.os.Build.MODEL) || "CT30P".equalsIgnoreCase(android.os.Build.MODEL) || "CT45P".equalsIgnoreCase(android.os.Build.MODEL) || Util.getSystemProperty("ro.model", "0").equalsIgnoreCase("CT40P")) {
                addKeyWithDescFlag(serializer, "Secondary RSSI@ 1M");
            }
            addKeyWithDescFlag(serializer, "Tx Power Level");

            addKeyWithDescFlag(serializer, "Beep");
            addKeyWithDescFlag(serializer, "Vibrate");
            addKeyWithDescFlag(serializer, "Flash Light");
            addKeyWithDescFlag(serializer, "Screen Light");
            addKeyWithDescFlag(serializer, "Enable Transmitting beacons in charging");
            // Both second-BLE keys use the same set of models as the secondary RSSI key, listed in
            // a different order.
            if ("CT37".equalsIgnoreCase(android.os.Build.MODEL) || "CT47".equalsIgnoreCase(android.os.Build.MODEL) || "CT45P".equalsIgnoreCase(android.os.Build.MODEL) || Util.getSystemProperty("ro.model", "0").equalsIgnoreCase("CT40P") || "CT30P".equalsIgnoreCase(android.os.Build.MODEL)) {
                addKeyWithDescFlag(serializer, "Write SN to Second Ble");
            }
            if ("CT37".equalsIgnoreCase(android.os.Build.MODEL) || "CT47".equalsIgnoreCase(android.os.Build.MODEL) || "CT45P".equalsIgnoreCase(android.os.Build.MODEL) || Util.getSystemProperty("ro.model", "0").equalsIgnoreCase("CT40P") || "CT30P".equalsIgnoreCase(android.os.Build.MODEL)) {
                addKeyWithDescFlag(serializer, "Write Device Model to Second Ble");
            }
            serializer.endTag("", "Section");

            addFileStartTagWithAttribute (serializer, "Section", "name", "Social Distancing");

            addKeyWithDescFlag(serializer, "Start Or Stop Social Distancing Service");
            addKeyWithDescFlag(serializer, "Scan Period");
            addKeyWithDescFlag(serializer, "Social Distancing Limit");
            addKeyWithDescFlag(serializer, "Scan Interval");
            addKeyWithDescFlag(serializer, "Response time for Beacons distance");

            // The idle keys are written only when a gravity sensor is available, so documents from
            // devices without one leave them out.
            if(Utils.isGravitySensorAvailable()) {
                addKeyWithDescFlag(serializer, "Device Idle Feature");
                addKeyWithDescFlag(serializer, "Detect Device Idle Interval");
            }
            addKeyWithDescFlag(serializer, "Clear All Event");

            serializer.endTag("", "Section");

            addFileStartTagWithAttribute (serializer, "Section", "name", "FMDDirection");

            addKeyWithDescFlag(serializer, "Scan time for range");
            addKeyWithDescFlag(serializer, "RefreshInterval_Offlinemode");
            addKeyWithDescFlag(serializer, "OI Authentication");

            serializer.endTag("", "Section");

            addFileStartTagWithAttribute (serializer, "Section", "name", "Common");

            // PWD_FLAG is 1040 = 1024 + 16: the encrypted flag plus the flags of every other key.
            addKeyWithDescWithFlagValue(serializer, "Pass Key", FMDConstants.PWD_FLAG);
            addKeyWithDescFlag(serializer, "show_notifications");
            serializer.endTag("", "Section");

            serializer.endTag("", "ConfigDoc");
            serializer.endDocument();
            // flush pushes buffered output to the serializer's underlying writer or stream.
            serializer.flush();

        } catch (IllegalArgumentException e) {
            // writeFile returns normally after logging any of these exceptions.
            Log.e(TAG  , "Exception " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG  , "Exception " + e.getMessage());
        }

    }
}
