/*
 * Relays EZConfig import and export broadcasts to this app's own service. Both the public and the
 * internal action of each direction are accepted and rewritten to the internal action. The XML
 * text is moved from the "EXM" extra to "xml_data", together with version, path and scan flag.
 * Imports also pass the same data, with a fixed package string, to FMDUtils.sendImportBroadCast,
 * while exports additionally carry the "Cookie" extra through.
 */
package com.honeywell.tools.beacontransmitter.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.honeywell.tools.beacontransmitter.XmlUtilities.FMDUtils;

public class EZConfigReceiver extends BroadcastReceiver {
    String TAG = "FMD";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent Ezconfig_intent;
        String xmlDataStr;
        String versionStr;
        String pathStr;
        boolean scanValue;
        String action = intent.getAction();
        Log.d(TAG, "onReceive: action = " + action);

        if (action.equals("com.honeywell.ezconfig.intent.action.IMPORT_INT_XML") || action.equals("com.honeywell.ezconfig.intent.action.IMPORT_XML")) {

            // The outgoing action is always the internal one, so the service sees one action per
            // direction whichever action came in.
            Ezconfig_intent = new Intent("com.honeywell.ezconfig.intent.action.IMPORT_INT_XML");
            xmlDataStr = intent.getStringExtra("EXM");

            versionStr = intent.getStringExtra("version");
            pathStr = intent.getStringExtra("path");
            // Scan defaults to false when the extra is absent.
            scanValue = intent.getBooleanExtra("scan", false);
            Ezconfig_intent.putExtra("xml_data", xmlDataStr);
            Ezconfig_intent.putExtra("version", versionStr);
            Ezconfig_intent.putExtra("path", pathStr);
            Ezconfig_intent.putExtra("scan", scanValue);
            // Limits the intent to this app's package, so the service is resolved only within it.
            Ezconfig_intent.setPackage(context.getPackageName());
            FMDUtils.startCompatibleService(context, Ezconfig_intent);
            // Runs only for imports and after the service start.
            FMDUtils.sendImportBroadCast(context, xmlDataStr, "com.honeywell.beacondirection", versionStr, pathStr);
        } else if (action.equals("com.honeywell.ezconfig.intent.action.EXPORT_INT_XML")
                || action.equals("com.honeywell.ezconfig.intent.action.EXPORT_XML")) {
            Log.d(TAG, "onReceive: action = " + action);
            Ezconfig_intent = new Intent("com.honeywell.ezconfig.intent.action.EXPORT_INT_XML");
            xmlDataStr = intent.getStringExtra("EXM");
            versionStr = intent.getStringExtra("version");
            pathStr = intent.getStringExtra("path");
            scanValue = intent.getBooleanExtra("scan", false);
            Ezconfig_intent.putExtra("xml_data", xmlDataStr);
            Ezconfig_intent.putExtra("version", versionStr);
            Ezconfig_intent.putExtra("path", pathStr);
            Ezconfig_intent.putExtra("scan", scanValue);
            // Only exports forward the cookie, as a string.
            Ezconfig_intent.putExtra("Cookie", intent.getStringExtra("Cookie"));
            Ezconfig_intent.setPackage(context.getPackageName());
            FMDUtils.startCompatibleService(context, Ezconfig_intent);
        }
    }
}
