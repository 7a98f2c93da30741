/*
 * Mutable holder pairing one configuration key with value and description.
 */
package com.honeywell.tools.beacontransmitter.XmlUtilities;

public class FMDOutItem {
    public String key;
    public String value;
    public String des;

}
