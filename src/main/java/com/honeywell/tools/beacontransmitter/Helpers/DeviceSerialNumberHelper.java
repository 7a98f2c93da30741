package com.honeywell.tools.beacontransmitter.Helpers;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import timber.log.Timber;

public class DeviceSerialNumberHelper {

    //Helper function to remove the leading 0s
    private static String removeZero (String strNum) {
        int i=0; // Initialize a pointer to keep track of the
        // first non-zero digit
        while (i<strNum.length() && strNum.charAt(i)=='0') {
            i++;
        }
        StringBuilder strBuf = new StringBuilder(strNum);
        strBuf.replace(0, i,""); // delete the substring from 0 to i
        return strBuf.toString(); // return the updated String
    }

    //Function to get the model number concatenating with the serial number
    public static String getDeviceSerialNumber(){
        String ModelNumber = Build.MODEL;

        // Model names longer than six characters are cut to six, so "ABCDEFGH" becomes "ABCDEF".
        // "EDA71_G" is the exception and maps to "EEE71G". Shorter names are kept as they are.
        if(ModelNumber.length()>6){
            if(ModelNumber.equalsIgnoreCase("EDA71_G")){
                ModelNumber = "EEE71G";
            }
            else{
                ModelNumber = ModelNumber.substring(0,6);
            }
        }
        // If the property lookup fails, the text "null" is appended after the model.
        return ModelNumber+getSerialNumber();
    }

    //Get the model number
    public static String getDeviceModelNumber(){
        String ModelNumber = Build.MODEL;

        // Same model rule as the serial number method, so both methods return the same prefix.
        if(ModelNumber.length()>6){
            if(ModelNumber.equalsIgnoreCase("EDA71_G")){
                ModelNumber = "EEE71G";
            }
            else{
                ModelNumber = ModelNumber.substring(0,6);
            }
        }
        return ModelNumber;
    }

    //Function to get the serial number of the device
    public static String getSerialNumber(){

        // getSerial throws SecurityException when the app lacks permission, and that case returns
        // "Unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Build.getSerial();
            } catch(SecurityException e) {
                return "Unknown";
            }
        }
        else{
            return getSystemProperty("ro.serialno");
        }
    }

    /*
        Worker method used by getSerialNumber() for API levels less than 26.
        Invokes SystemProperties.get() to query the given build property.
     */
    private static String getSystemProperty(String propName) {
        String retval = null;
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            retval = (String) getMethod.invoke(null, propName);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Timber.e(e);
        }

        return retval;
    }

    //Function to convert Hex number to String
    public static String convertHexToString(String HexString)
    {
        StringBuilder output = new StringBuilder();
        StringBuilder IntegerString = new StringBuilder();

        // Dashes and leading zeros are removed before digits are read in pairs, and an odd
        // trailing digit is ignored. For example, "00-4142" becomes "4142" and then "AB".
        HexString = HexString.replace("-","");
        HexString = removeZero(HexString);

        for (int i = 0; i < HexString.length()-1; i+=2)
        {
            int decimal = Integer.parseInt(HexString.substring(i, i + 2), 16);
            output.append((char) decimal);
            IntegerString.append(decimal);
        }
        return output.toString();
    }

    //Function to convert String to Hex number
    public static String convertStringToHex(String text)
    {
        // Each character becomes its hex code with no zero padding. For example, "AB" gives
        // "4142", but a character below 0x10 yields a single digit.
        char[] chars = text.toCharArray();
        StringBuilder hex = new StringBuilder();
        for(char ch : chars)
        {
            hex.append(Integer.toHexString(ch));
        }
        return hex.toString();
    }
}
