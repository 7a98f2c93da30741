package com.honeywell.tools.beacontransmitter.XmlUtilities;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX reader that forwards parser events to the abstract process methods implemented by
 * subclasses.
 */
public abstract class XMLReader {
    public static final String TAG = "XMLReader";

    private Context mContext;

    abstract void processStartDocument();
    abstract void processEndDocument();
    abstract void processStartElement(String uri, String localName, String qName, Attributes atts);
    abstract void processCharacters(char[] ch, int start, int length);
    abstract void processEndElement(String uri, String localName, String qName);

    public XMLReader(Context context) {
        mContext = context;
    }

    /**
     * Returns false when the file is missing or cannot be parsed.
     */
    public boolean readBookmarkXmlRestoreSAX(String inputFileName, boolean fortest) {

        InputStream is = null;
        File f = new File(inputFileName);
        try {
            is = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            Log.d("FMDDirection", "readBookmarkXmlRestoreSAX: exception");
            Log.e(TAG  , "Exception " + e.getMessage());
            return false;
        }
        return parseStream(is);
    }

    /**
     * data must not be null. It is encoded as UTF-8 before parsing. Returns false when it cannot
     * be parsed.
     */
    public boolean readBookmarkXmlDataSAX(String data) {
        InputStream is = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
        return parseStream(is);
    }

    /**
     * Exceptions from the parser or the handlers are logged, not rethrown, and give false. The
     * stream is closed in every case.
     */
    private boolean parseStream(InputStream is){

        try { //Any type of exception is caught
            // A fresh handler and parser are created for each call.
            ConfigContentHandler importHandler = new ConfigContentHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(is, importHandler);
            return true;
        }catch(Exception e){
            Log.e(TAG  , "Exception " + e.getMessage());
            return false;
        }finally{
            //Cleaning up stream if exception occurs inside of the try block or cleaning up on successful insertion.
            try{
                if(is != null)
                    is.close();
            }catch(IOException e){
                Log.e(TAG  , "Exception " + e.getMessage());
            }
        }
    }

    class ConfigContentHandler extends DefaultHandler {

            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Never load external entities
                return new InputSource(new StringReader(""));
            }

            /**
             * Each SAX callback below forwards directly to the matching process method.
             */
            @Override
            public void startDocument() throws SAXException {
                processStartDocument();
            }

            @Override
            public void endDocument() throws SAXException {
                processEndDocument();
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                processStartElement(uri, localName, qName, atts);
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                processCharacters(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                processEndElement(uri, localName, qName);
            }
    }

}
