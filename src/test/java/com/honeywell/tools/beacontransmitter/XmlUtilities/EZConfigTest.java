/*
 * Checks EZConfig import and export from the broadcast to EZConfigReceiver through to
 * FMDXMLService. deliver() sends the broadcast, resolves the service start that it causes to
 * FMDXMLService, and runs that service, idling the main looper between steps. An import carries an
 * FMD document either inline in the EXM extra or as a file named by the path extra. document()
 * builds such documents from triples of name, flags and value. Results are read from shared
 * preferences, the second BLE chip through Util, started services, notifications, broadcasts and
 * the written FMD.xml.
 */
package com.honeywell.tools.beacontransmitter.XmlUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.honeywell.tools.beacontransmitter.BeaconTransmitterService;
import com.honeywell.tools.beacontransmitter.DetectDistanceService;
import com.honeywell.tools.beacontransmitter.FreshProcess;
import com.honeywell.tools.beacontransmitter.Receiver.EZConfigReceiver;
import com.honeywell.tools.beacontransmitter.Service.FMDXMLService;
import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.common.ItemProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** EZConfig import and export, from the broadcast to EZConfigReceiver through FMDXMLService. */
@RunWith(RobolectricTestRunner.class)
public class EZConfigTest {
    private static final String IMPORT = "com.honeywell.ezconfig.intent.action.IMPORT_XML";
    private static final String EXPORT = "com.honeywell.ezconfig.intent.action.EXPORT_XML";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Robolectric ignores Intent.setPackage, so the import that the app forwards to the direction
        // app would come back to its own receiver; on a device only that package gets it.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof EZConfigReceiver) {
                // Unregistering every EZConfigReceiver before adding a single new one leaves
                // exactly one receiver for the two actions.
                app.unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
        IntentFilter fromEzConfig = new IntentFilter(IMPORT);
        fromEzConfig.addAction(EXPORT);
        // Registered exported so broadcasts sent by the test reach it.
        app.registerReceiver(new EZConfigReceiver(), fromEzConfig, Context.RECEIVER_EXPORTED);
        // The model set here is what an import writes to the second BLE chip, checked later with
        // getModelNumberOfSecBle.
        ShadowBuild.setModel("CT40");
        ShadowBuild.setSerial("0123456789");
    }

    /** Delivers the EZConfig broadcast and runs the service it starts, as the host would. */
    private void deliver(Intent fromEzConfig) {
        app.sendBroadcast(fromEzConfig);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Resolving through the package manager checks that the started intent actually reaches
        // FMDXMLService, not just that some intent was started.
        ResolveInfo target = app.getPackageManager().resolveService(started, 0);
        assertEquals(FMDXMLService.class.getName(), target.serviceInfo.name);
        Robolectric.buildService(FMDXMLService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An FMD document with LF line ends, as FMDXMLWriter and most editors write it. */
    private static String document(String... keys) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<ConfigDoc flags=\"256\" name=\"FMD\" version=\"2\">\n<Section name=\"FMDTransmitter\">\n");
        // keys is read in steps of three: name, flags, value. For example, ("Scan Period", "16",
        // "90") becomes <Key name="Scan Period" flags="16">90</Key>. A count that is not a
        // multiple of 3 throws.
        for (int i = 0; i < keys.length; i += 3) {
            xml.append("<Key name=\"").append(keys[i]).append("\" flags=\"").append(keys[i + 1]).append("\">")
                    .append(keys[i + 2]).append("</Key>\n");
        }
        return xml.append("</Section>\n</ConfigDoc>\n").toString();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Each entry is action@package, so a broadcast with no package appears with @null.
            actions.add(intent.getAction() + "@" + intent.getPackage());
        }
        return actions;
    }

    @Test
    public void importStoresCheckedValuesAndStartsServices() {
        // Pass Key goes in encrypted by ItemProcess under flags 1040; every other key is plain
        // text under flags 16.
        String xml = document(
                "Start Or Stop Service", "16", "1",
                "Start Or Stop Social Distancing Service", "16", "1",
                "Tx Power Level", "16", "2",
                "Primary RSSI@ 1M", "16", "-5",
                "Secondary RSSI@ 1M", "16", "-70",
                "Write Device Model to Second Ble", "16", "1",
                "Pass Key", "1040", ItemProcess.encrpyItemContent("1234"));
        deliver(new Intent(IMPORT).putExtra("EXM", xml).putExtra("version", "2"));

        assertEquals(2, Util.getSharedPreferencesValue(app, "Tx Power Level", 3));
        // -5 is not stored, so the getter falls back to -59; the in-range Tx Power Level 2 above
        // is stored.
        assertEquals(-59, Util.getSharedPreferencesValue(app, "Primary RSSI@ 1M", -59));
        assertEquals("1234", Util.getSharedPreferencesValue(app, "Pass Key", ""));
        // The 4-digit key is kept as-is under Pass Key and left-padded with zeros to 19 characters
        // under modified_passkey. "1234" becomes 15 zeros followed by 1234.
        assertEquals("0000000000000001234", Util.getSharedPreferencesValue(app, "modified_passkey", ""));
        assertTrue(Util.getSharedPreferencesValue(app, "Start Or Stop Service"));

        Util.BlepowerOnandOpenUart();
        assertEquals(2, Util.getTxPowerLevelFrom2ndBle());
        // The Secondary RSSI value, -70, is what lands as the chip's Tx power.
        assertEquals(-70, Util.getTxPowerOfSecBle());
        assertEquals("CT40", Util.getModelNumberOfSecBle());
        Util.BlepowerOffandCloseUart();

        // Starts are queued in order: the transmitter service first, then the distance service.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(BeaconTransmitterService.class.getName(), first.getComponent().getClassName());
        assertEquals(DetectDistanceService.class.getName(), second.getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(FMDConstants.ServiceRestarted));
        assertNotNull(shadowOf(notifications).getNotification(FMDConstants.ServiceStartSD));

        assertTrue(broadcasts().contains("com.honeywell.tools.fmdxml.finished@null"));
        // The import is forwarded to the beacondirection package under the IMPORT_INT_XML action.
        assertTrue(broadcasts().contains("com.honeywell.ezconfig.intent.action.IMPORT_INT_XML@com.honeywell.beacondirection"));
    }

    @Test
    public void importReadsTheFileAtThePath() throws IOException {
        File file = new File(app.getFilesDir(), "FMD.xml");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(document("Scan Period", "16", "90"));
        }
        // Version 1 with a path reads the document from that file instead of the EXM extra.
        deliver(new Intent(IMPORT).putExtra("version", "1").putExtra("path", file.getPath()));
        assertEquals(90, Util.getSharedPreferencesValue(app, "Scan Period", 120));

        // A missing file or a broken document is no success.
        assertFalse(new FMDXMLReader(app).readBookmarkXmlRestoreSAX(new File(app.getFilesDir(), "none.xml").getPath(), false));
        assertFalse(new FMDXMLReader(app).readBookmarkXmlDataSAX("<ConfigDoc"));
    }

    @Test
    public void exportWritesAFileThatImportsAgain() throws IOException {
        Util.setSharedPreferencesValue(app, "Tx Power Level", 1);
        Util.setSharedPreferencesValue(app, "Pass Key", "314159265358");
        Util.setSharedPreferencesValue(app, "modified_passkey", "x");
        File dir = app.getFilesDir();
        deliver(new Intent(EXPORT).putExtra("path", dir.getPath()));
        String written = new String(Files.readAllBytes(new File(dir, "FMD.xml").toPath()), "UTF-8");
        assertTrue(written, written.contains("name=\"Tx Power Level\""));
        assertTrue(written.contains("desc=\"" + FMDConstants.FMD_MAP.get("Tx Power Level")[1] + "\""));
        // The written file must not contain the pass key in plain text.
        assertFalse(written.contains("314159265358"));

        // Overwriting both values first proves that the re-import, not the old preferences,
        // restores them.
        Util.setSharedPreferencesValue(app, "Tx Power Level", 3);
        Util.setSharedPreferencesValue(app, "Pass Key", "");
        new FMDXMLReader(app).readBookmarkXmlDataSAX(written);
        assertEquals(1, Util.getSharedPreferencesValue(app, "Tx Power Level", 3));
        assertEquals("314159265358", Util.getSharedPreferencesValue(app, "Pass Key", ""));
    }

    @Test
    public void exportWithoutAPathWritesTheDefaultFile() {
        File file = new File(FMDConstants.FMD_XML_PATH);
        // Deleted beforehand so the file's existence shows this export wrote it.
        file.delete();
        deliver(new Intent(EXPORT));
        assertTrue(file.getPath(), file.exists());
    }

    @Test
    public void exportWithATokenBroadcastsTheXml() {
        // The path is left unused here; with a Cookie set, the test expects the XML to be
        // broadcast back carrying that cookie.
        deliver(new Intent(EXPORT).putExtra("path", "/nowhere").putExtra("Cookie", "token-1"));
        Intent sent = null;
        // The loop keeps the last matching broadcast when more than one was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.honeywell.ezconfig.intent.action.EXPORT_APP_CONFIG".equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertNotNull(sent);
        assertEquals("com.honeywell.tools.ezprovider", sent.getPackage());
        assertEquals("token-1", sent.getStringExtra("Cookie"));
        assertTrue(sent.getStringExtra("EXM").contains("<ConfigDoc"));
    }
}
