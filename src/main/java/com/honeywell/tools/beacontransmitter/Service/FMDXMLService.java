/*
 * Runs as a short-lived started service that imports or exports the FMD configuration as XML in
 * response to ezconfig intents. Imports read the XML either from an inline string extra or from a
 * file path through FMDXMLReader, and report start and finish status through FMDUtils. Exports
 * build the XML with FMDXMLWriter and then either save it to a file or broadcast it as a string to
 * the provisioner package. The service stops itself after an export, or when the "finished"
 * broadcast registered in onCreate arrives. onDestroy undoes both the receiver registration and
 * the foreground state.
 */
package com.honeywell.tools.beacontransmitter.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDConstants;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDUtils;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDXMLReader;
import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDXMLWriter;

import java.io.File;

public class FMDXMLService extends Service {

    public static final String TAG = "FMDXmlService";
    /**
     * Holds the "Cookie" extra of the latest export request. exportXml takes null to mean file
     * output and any other value, including the empty string, to mean broadcast output.
     */
    private String mTOKEN = "";
    /**
     * Import requests do not stop the service themselves; this receiver ends the run when the
     * finished action is broadcast.
     */
    private BroadcastReceiver mStatusRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (!TextUtils.isEmpty(strAction)) {
                Log.i(TAG, "Received action: " + strAction);
                if ("com.honeywell.tools.fmdxml.finished".equals(strAction)) {
                    stopSelf();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        // The receiver is registered here and unregistered in onDestroy, so each created instance
        // listens for the finished action for its whole lifetime.
        IntentFilter intentFilter = new IntentFilter("com.honeywell.tools.fmdxml.finished");
        registerReceiver(mStatusRecevier, intentFilter);
        // On API 26 and above, the service goes into the foreground with notification id 1, built
        // by FMDUtils. onDestroy removes it with stopForeground(true), which also clears the
        // notification.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            startForeground(1, FMDUtils.getNotificationfromChannel(this) );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            stopForeground(true);
        }
        unregisterReceiver(mStatusRecevier);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and the call falls through to the base class result.
        if( intent != null ) {
            Log.d(TAG, "Start FMD Xml Service ACTION = " + intent.getAction());
            String action = intent.getAction();

            // Internal and external import actions share one path. The inline "xml_data" extra is
            // used only when FMDUtils judges the sender's "version" newer; otherwise the file at
            // "path" is read.
            if("com.honeywell.ezconfig.intent.action.IMPORT_INT_XML".equals(action) ||
                "com.honeywell.ezconfig.intent.action.IMPORT_XML".equals(action) ) {
                String dataxml = intent.getStringExtra("xml_data");
                String version = intent.getStringExtra("version");
                String path = intent.getStringExtra("path");
                boolean bScan = intent.getBooleanExtra("scan", false);
                Log.d(TAG, "onStartCommand: path="+path+"data="+dataxml);
                //inform the EZProvisioner that EZBeaconTransmitter has been started in this step
                FMDUtils.updateStatusToSetup(getApplicationContext(), 0, 0,
                    "Start to configure FMD", false);
                //If the version is newer, then read xml from data. Otherwise read xml from path
                if( FMDUtils.isNewerforProvsion( version ) ) {
                    // Even for a newer sender, a missing xml_data string falls back to reading
                    // from path, so one of the two must be supplied for anything to be imported.
                    if (dataxml != null) {
                        readxmlData(dataxml);
                    } else {
                        readXml(getApplicationContext(), path);
                    }
                } else {
                    readXml(getApplicationContext(), path);
                }

                // Both branches below report the same finish status. The request's "scan" flag is
                // forwarded only when the wizard has already completed; otherwise false is sent.
                Log.d(TAG, "after readXml");
                //if the wizard has been run before, then send the FINISH once import config is received.

                if( FMDUtils.isWizardCompleted( this ) ) {
                    Log.i(TAG, "Wizard completed, directly send taskcomplete");
                    FMDUtils.updateStatusToSetup(getApplicationContext(), 0, 1,
                        "Finish configuring FMD", bScan);
                } else {
                    Log.i(TAG, "Wizard is running, send complete to provisioner");
                    FMDUtils.updateStatusToSetup(getApplicationContext(), 0, 1,
                        "Finish configuring FMD", false);
                }

            } else if ("com.honeywell.ezconfig.intent.action.EXPORT_INT_XML".equals(action) ||
                "com.honeywell.ezconfig.intent.action.EXPORT_XML".equals(action) ) {
                // A missing Cookie extra leaves mTOKEN null, which makes exportXml write a file.
                // Any Cookie value makes it broadcast the XML instead.
                mTOKEN = intent.getStringExtra("Cookie");
                String path = intent.getStringExtra("path");
                // A non-empty directory gets the fixed file name appended: "dir" becomes "dir" +
                // separator + "FMD.xml". A null or empty path is passed on unchanged, and
                // exportXml then uses FMDConstants.FMD_XML_PATH.
                if (!TextUtils.isEmpty(path)) {
                    path = path + File.separator + "FMD.xml";
                }
                exportXml(getApplicationContext(), path);
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     *
     * @param context: the context used to export
     */
    private void exportXml(Context context, String fullname) {
        Log.d(TAG, "Export FMD to " + fullname);

        FMDXMLWriter writer = new FMDXMLWriter(context);

        // File output writes to the given name, or to the default path when none is given. It then
        // asks MediaScannerConnection to scan that same file so it shows up in media queries.
        if(mTOKEN == null) {
            if( fullname != null && fullname.length() >0 ) {
                writer.writeFMDFile(fullname);
                MediaScannerConnection.scanFile(context, new String[]{fullname}, null, null);
            } else {
                writer.writeFMDFile(FMDConstants.FMD_XML_PATH);
                MediaScannerConnection.scanFile(context, new String[]{FMDConstants.FMD_XML_PATH},null, null);
            }
        } else {

            // Broadcast output sends the XML string, the token and "FMD" as the file label only to
            // the ezprovider package, and nothing is written to disk.
            if (context != null) {
                Intent intent = new Intent("com.honeywell.ezconfig.intent.action.EXPORT_APP_CONFIG");
                intent.putExtra("Packagename", context.getPackageName());
                intent.putExtra("EXM", writer.writeFMDXmlToString());
                intent.putExtra("Cookie", mTOKEN);
                intent.putExtra("File", "FMD");
                intent.setPackage("com.honeywell.tools.ezprovider");
                context.sendBroadcast(intent);
            }
        }
        // The thread sleeps two seconds before stopSelf, so the service stays alive that long
        // after writing or broadcasting. An interrupt only logs, and the stop still happens.
        try {
            Thread.sleep(2 * 1000);
        } catch (InterruptedException e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }

        stopSelf();
    }

    private void readXml(Context context, String path){
        // Null or empty paths are ignored. The suffix test has no dot and is case-sensitive, so
        // "a.xml", "a.XML" and "a.exm" are read, while "a.Xml" is skipped silently.
        if(path != null && path.length() > 0 ) {

            if(path.endsWith("exm") || path.endsWith("xml") || path.endsWith("XML")) {
                //Input xml file
                FMDXMLReader reader = new FMDXMLReader(this);
                reader.readBookmarkXmlRestoreSAX (path, false);
            }
        }
    }

    private void readxmlData(String dataxml) {
        Log.i(TAG, "readxmlData");
        // Parses XML handed in as a string rather than read from a file, using the same reader
        // class as readXml.
        FMDXMLReader reader = new FMDXMLReader(this);
        reader.readBookmarkXmlDataSAX(dataxml);
    }
}
