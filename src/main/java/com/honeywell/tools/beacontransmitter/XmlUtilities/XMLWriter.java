/*
 * Turns a document built by a subclass into UTF-8 XML, either as a file on disk or as an in-memory
 * string. Both public entry points create an `XmlSerializer`, set its output, and hand it to the
 * abstract `writeFile`; subclasses write all of the content through that serializer. After a file
 * write, the class requests a media scan and then sends a completion broadcast. The directory of
 * the last file written is kept in shared state that `getDirPath` exposes.
 */
package com.honeywell.tools.beacontransmitter.XmlUtilities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public abstract class XMLWriter {
    private static final String TAG = XMLWriter.class.getSimpleName();

    /**
     * Used for the media scan and the completion broadcast; if it is null, the broadcast is
     * skipped.
     */
    private Context mContext;

    public Context getContext() {
        return mContext;
    }

    /**
     * Starts as the constant directory and is replaced on every `writeFMDFile` call by that call's
     * parent directory, even when the write later fails.
     */
    private String mDirPath = FMDConstants.IPSM_XML_DIRECTORY;

    public String getDirPath() {
        return mDirPath;
    }

    public XMLWriter(Context context) {
        mContext = context;
    }

    /**
     * Writes to the given absolute path, creating missing directories and the file itself, and
     * overwriting any existing content. No exception reaches the caller: failures are only logged.
     */
    public void writeFMDFile(String filepath) {
        FileOutputStream fileos = null;
        try {
            // For "/sdcard/x/FMD.xml" this gives "/sdcard/x". A path with no '/' makes
            // `lastIndexOf` return -1, `substring` throws, and control goes straight to the catch
            // and finally blocks.
            mDirPath = filepath.substring(0, filepath.lastIndexOf('/'));
            File ossDir = new File(mDirPath);
            if (!ossDir.exists()) {
                ossDir.mkdirs();
            }
            File f = new File(filepath);
            if (!f.exists()){
                f.createNewFile();
            }
            fileos = new FileOutputStream(f);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fileos, "UTF-8");
            writeFile(serializer);
            fileos.flush();
            // Registers the new file with the media scanner so that other apps can see it; no
            // completion callback is given.
            MediaScannerConnection.scanFile(mContext,
                    new String[] { filepath }, null, null);

        } catch (Exception e) {
            Log.d(TAG, "writeFMDFile:exception e= " + e.getCause());
            Log.e(TAG, "writeFMDFile: " + e.getMessage());
            Log.e(TAG, "Exception " + e.getMessage());
        } finally {
            if (fileos != null) {
                try {
                    fileos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception " + e.getMessage());
                }
            }
            // This runs inside finally, so the broadcast goes out even after a failed write. The
            // "xmlfilename" extra is always "FMD.xml", whatever path was passed in.
            if (mContext != null) {
                Log.d("FMD", "sendBroadcast:com.honeywell.tools.fmd.exportxmlfinished " + filepath);
                Intent intent = new Intent("com.honeywell.tools.fmd.exportxmlfinished");
                Bundle bundle = new Bundle();
                bundle.putString("xmlfilename", "FMD.xml");
                intent.putExtras(bundle);
                FMDUtils.sendExplicitBroadcast(mContext, intent);
            }
        }

    }

    /**
     * Runs the same serialization into memory and returns it as a string, or "" on any exception.
     */
    public String writeFMDXmlToString() {
        ByteArrayOutputStream bos;
        try {
            bos = new ByteArrayOutputStream();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(bos, "UTF-8");
            writeFile(serializer);
            bos.flush();
            // Decodes with the platform default charset, which on Android is UTF-8 and so matches
            // the serializer's encoding.
            return new String(bos.toByteArray());
        } catch (Exception e) {
            Log.e(TAG,"Exception " + e.getMessage());
            return "";
        }
    }

    /**
     * Must emit the whole document through the serializer, whose output is already set; the caller
     * flushes, and for files closes, the stream after this returns.
     */
    abstract void writeFile(XmlSerializer serializer);

    abstract void addFileStartTagWithAttribute(XmlSerializer serializer, String startTag,
            String attrName, String attrValue);

    abstract void addFileKeyWithAttributeText(XmlSerializer serializer, String keyName,
            String text, String attrName, String attrValue, String attrName2,
            String attrValue2);

    abstract void addFileKeyWithAttributeList(XmlSerializer serializer, String keyName,
            String text, String attrName, String attrValue, String attrName2,
            String attrValue2, String listValue);

    abstract void addKeyWithAttribute(XmlSerializer serializer, String keyName,
            String attrName, String attrValue, String text);
}
