/*
 * Turns a parsed configuration document into FMDUpdater entries. The base XMLReader forwards SAX
 * events here: starting a document resets FMDUpdater's status, and the text of each Key element is
 * stored under its name attribute. Ending the document updates FMDUpdater's cached configuration.
 * Elements are matched by localName, which the base parser fills in because it is namespace-aware.
 */
package com.honeywell.tools.beacontransmitter.XmlUtilities;

import android.content.Context;
import android.util.Log;

import com.honeywell.tools.beacontransmitter.common.ItemProcess;

import org.xml.sax.Attributes;

public class FMDXMLReader extends XMLReader {

    private static final String TAG = "XMLReader";

    private boolean bGetCharaters;

    private String currentName = null;
    private String currentFlags = null;
    private StringBuilder sb = new StringBuilder();

    private Context mContext;

    public FMDXMLReader(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    void processStartDocument(){
        FMDUpdater.initStatus();
    }

    @Override
    void processEndDocument(){
        FMDUpdater.updateCachedConfigure();

    }

    @Override
    void processStartElement(String uri, String localName, String qName, Attributes atts){
        if (localName.equals("Key")) {
            sb.setLength(0);
            bGetCharaters = true;
            currentFlags = atts.getValue("flags");
            currentName = atts.getValue("name");
        }
        else if (localName.equals("Section")) {

            bGetCharaters = true;
            currentName = atts.getValue("name");
            currentFlags = null;
        }
    }

    @Override
    void processCharacters(char[] ch, int start, int length){
        // Chunks that start with a newline are dropped, which skips the indentation that
        // FMDXMLWriter writes between elements.
        if (bGetCharaters == true && length>0 && ch[start] != '\n') {
            sb.append(ch, start,length);
        }
    }

    @Override
    void processEndElement(String uri, String localName, String qName){
        if ("Key".equals(localName)) {
            bGetCharaters = false;
            String content = sb.toString().trim();


            Log.d("FMD", "Name=" +currentName+", Value="+content);
            // A Key with empty or whitespace-only text, or with no name, is never passed to
            // FMDUpdater.
            if(content.length()>0 && currentName != null && currentName.length()>0) {
                // A flags attribute that is not a decimal number throws here and ends the parse,
                // which parseStream reports as false.
                if (currentFlags != null && (Integer.parseInt(currentFlags) & FMDConstants.FLAG_PASSWORD_128BIT_ENCRYPTED) != 0) {
                    content = ItemProcess.decrpyItemContent(content);
                }
                FMDUpdater.setUpdaterItem(currentName, content);
            }
        } else if ("Section".equals(localName)) {
            bGetCharaters = false;
        }
    }
}
