/*
 * Robolectric tests of app-wide helpers, each starting from FreshProcess.reset so singletons carry
 * nothing over from an earlier test. They feed AltBeacon's log through the installed logger until
 * Bluetooth is switched off, capture Timber output from the permission self-grant, write the RML
 * defaults with their data model and help pages twice into one folder, check that the writer still
 * finishes when the help map path is a folder, and hand a made-up task list to the activity check.
 */
package com.honeywell.tools.beacontransmitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PermissionInfo;

import com.honeywell.tools.beacontransmitter.BluetoothStackRecovery.AltbeaconLogger;
import com.honeywell.tools.beacontransmitter.Helpers.ActivityStateHelper;
import com.honeywell.tools.beacontransmitter.RuntimePermission.GrantRuntimePermissions;
import com.honeywell.tools.beacontransmitter.UserInteraction.RingingActivity;
import com.honeywell.tools.beacontransmitter.Util.Util;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDRMLWriter;

import org.altbeacon.beacon.logging.LogManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/** Bluetooth stack recovery, permission self-grant, RML defaults and the activity check. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    private Application app;

    @Before
    public void setUp() {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void sixScanRegistrationErrorsTurnBluetoothOff() throws InterruptedException {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        assertTrue(LogManager.getLogger() instanceof AltbeaconLogger);
        String failure = "Scan failed: app cannot be registered";
        // Five rounds send five registration failures under the CycledLeScannerForLollipop tag,
        // mixed with another message and another tag, 50 ms apart; the test expects Bluetooth to
        // stay on after all of them.
        for (int i = 0; i < 5; i++) {
            // Only the newest error waiting is counted: each gets its turn.
            LogManager.e("CycledLeScannerForLollipop", failure);
            Thread.sleep(50);
            LogManager.e("CycledLeScannerForLollipop", "Scan failed: internal error");
            Thread.sleep(50);
            LogManager.e("ScanHelper", failure);
            Thread.sleep(50);
        }
        assertTrue(adapter.isEnabled());

        // The sixth failure under that tag must switch Bluetooth off; the loop below polls every
        // 50 ms for at most 40 rounds, about 2 s, and leaves early once the adapter is off.
        LogManager.e("CycledLeScannerForLollipop", failure);
        for (int i = 0; i < 40 && adapter.isEnabled(); i++) {
            Thread.sleep(50);
        }
        assertFalse(adapter.isEnabled());
        // The recovery must also set the flag that keeps the Bluetooth-off notification from
        // showing.
        assertTrue(Util.getSharedPreferencesValue(app, "not_show_notification_bluetooth_off"));
    }

    @Test
    public void selfGrantWalksTheRequestedPermissions() {
        List<String> log = new ArrayList<>();
        // A capturing tree collects each logged message so the test can look for the exact lines
        // the self-grant writes.
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                log.add(message);
            }
        };
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        // CAMERA is registered as a dangerous permission so the package manager can describe it to
        // the self-grant.
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT;
        shadowOf(app.getPackageManager()).addPermissionInfo(camera);
        Timber.plant(tree);
        try {
            GrantRuntimePermissions.grantMyRuntimePermissions(app, app.getPackageName());
        } finally {
            // Timber trees are global to the process, so the tree is removed even when the call
            // throws; otherwise later tests would keep logging into this list.
            Timber.uproot(tree);
        }
        // Messages are compared whole, so any change to the logged wording breaks these two
        // checks.
        assertTrue(log.toString(), log.contains("grantMyRuntimePermissions: Granting permission: android.permission.CAMERA"));
        assertTrue(log.contains("Try grantMyRuntimePermissions: android.permission.ACCESS_FINE_LOCATION"));
    }

    @Test
    public void rmlDefaultsAndHelpPagesAreWritten() throws IOException {
        File dir = new File(app.getFilesDir(), "generated");
        // Written at each app start: the second writing replaces the first.
        new FMDRMLWriter(app).writeFMDFile(dir.getPath() + "/FMD_Defaults.xml");
        new FMDRMLWriter(app).writeFMDFile(dir.getPath() + "/FMD_Defaults.xml");

        String rml = new String(Files.readAllBytes(new File(dir, "FMD_Defaults.xml").toPath()), "UTF-8");
        for (String group : new String[]{"Tool Version", "FMDTransmitter", "FMDDirection", "Social Distancing", "Common"}) {
            assertTrue(group, rml.contains("<Value>" + group + "</Value>"));
        }
        // (?s) lets . cross line breaks and \s* allows whitespace between the name and its value,
        // so the check holds however the writer indents the XML.
        assertTrue(rml, rml.matches("(?s).*<Name>\\s*Tx Power Level\\s*<Value>3</Value>.*"));
        assertTrue(rml.matches("(?s).*<Name>\\s*Scan Interval\\s*<Value>\\{30,60,120,300,600,1800,3600,7200\\}</Value>.*"));

        // The copied data model must equal the asset byte for byte; the buffer is sized from
        // available() and the read is asserted to fill it.
        try (InputStream asset = app.getAssets().open("FMD_DataModel.xml")) {
            byte[] expected = new byte[asset.available()];
            assertEquals(expected.length, asset.read(expected));
            assertArrayEquals(expected, Files.readAllBytes(new File(dir, "FMD_DataModel.xml").toPath()));
        }

        String help = new String(Files.readAllBytes(new File(dir, "FMD_Pass_Key.htm").toPath()), "UTF-8");
        assertTrue(help, help.contains("<h2>Pass Key</h2>"));
        assertEquals(24, dir.list((d, name) -> name.endsWith(".htm")).length);
        String map = new String(Files.readAllBytes(new File(dir, "FMD_Help_en-us.js").toPath()), "UTF-8");
        assertTrue(map, map.startsWith("app.i18n_help = {"));
        // The header appears only once, which shows that the second write replaced the map rather
        // than appending to it.
        assertEquals(map.indexOf("app.i18n_help"), map.lastIndexOf("app.i18n_help"));
        assertTrue(map.contains("\"/FMD/Social Distancing/Scan Period/help\" : \"/help/en-us/FMD_Scan_Period.htm\","));
        assertTrue(map.endsWith("}"));
    }

    @Test
    public void rmlIsFinishedWhenTheHelpMapCannotBeOpened() {
        File dir = new File(app.getFilesDir(), "blocked");
        // mkdirs creates a folder under the help map's file name, so opening that path as a file
        // fails while the RML path stays writable.
        new File(dir, "FMD_Help_en-us.js").mkdirs();
        String rml = dir.getPath() + "/FMD_Defaults.xml";
        new FMDRMLWriter(app).writeFMDFile(rml);
        // Even with the help map failing, the RML file must still reach the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(rml));
    }

    @Test
    public void activityRunsOnlyAsABaseActivity() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, RingingActivity.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The only task has RingingActivity as its base, so the check is true for it and false for
        // a class that is in no task.
        shadowOf(manager).setTasks(Collections.singletonList(task));
        assertTrue(ActivityStateHelper.isActivityRunning(RingingActivity.class, app));
        assertFalse(ActivityStateHelper.isActivityRunning(BeaconTransmitterApp.class, app));
    }
}
