/*
 * Holds one configuration entry as three public strings: key, value and data type.
 */
package com.honeywell.tools.beacontransmitter.XmlUtilities;

public class FMDXMLItem {
    public String key;
    public String value;
    public String data_type;

    public FMDXMLItem(String key, String value, String data_type) {
        this.key = key;
        this.value = value;
        this.data_type = data_type;
    }

}
