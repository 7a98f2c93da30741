/*
 * Reversibly encodes strings by running their UTF-16 little-endian bytes, with block padding
 * added, through an `RC2Local` instance and wrapping the result in Base64. The key is a hash of
 * the fixed `NODE` string. One encrypt/decrypt pair uses the MD5 hash and the other uses SHA-256,
 * so output from one pair cannot be read by the other. Decryption reverses the steps: it strips
 * the padding named by the last byte and rebuilds characters from byte pairs.
 */
package com.honeywell.tools.beacontransmitter.common;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ItemProcess {

    /**
     * Every key is derived by hashing this value, so changing it makes all previously encrypted
     * text unreadable.
     */
    private static final String NODE = "REPLACE_WITH_NODE_KEY";

    /**
     * Padding always brings the data to a multiple of this size, and any decrypted input shorter
     * than it is rejected.
     */
    private static final int BLOCK_SIZE = 8;

    /**
     * Passed to `init` together with either a 16-byte MD5 digest or a 32-byte SHA-256 digest.
     */
    private static final int KEY_SIZE = 128;

    /**
     * Returns null for empty input or when MD5 is unavailable. `getBytes()` uses the default
     * charset, so the key depends on it for non-ASCII input.
     */
    private static byte[] md5hasbyte(String inStr) {
        MessageDigest md5 = null;
        byte[] byteArray = null;

        if (inStr.length() == 0)
            return byteArray;

        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(inStr.getBytes());
            byteArray = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.d("ItemProcess", "NoSuchAlgorithmException", e);
        }
        return byteArray;
    }

    public static String encrpyItemContent(String strContent) {

        try {
            byte[] bData = strContent.getBytes("UTF-16LE");
            int datasize = bData.length;

            // Adds 1 to 8 bytes, each equal to the padding count. For example, "ab" is 4 bytes, so
            // left = 4 and 4 bytes of value 4 are added, giving 8 bytes. A 16-byte input gets a
            // full extra block of eight 8s, so there is always padding to strip.
            int left = datasize % BLOCK_SIZE;

            int paddingnum = BLOCK_SIZE;
            if (left != 0) {
                paddingnum -= datasize % BLOCK_SIZE;
            }
            byte[] bPaddingData = new byte[datasize + paddingnum];
            System.arraycopy(bData, 0, bPaddingData, 0, datasize);

            for (int i = 0; i < paddingnum; i++) {
                bPaddingData[datasize + i] = (byte) paddingnum;
            }

            RC2Local rct = new RC2Local();
            byte[] byteArray = md5hasbyte(NODE);
            // If hashing fails, `init` is skipped and the `RC2Local` object is used without a key
            // set here.
            if (byteArray != null) {
                rct.init(byteArray, KEY_SIZE);
            }
            rct.setEncryptStatus(true);
            bData = rct.processByteArray(bPaddingData);

            // `NO_WRAP` keeps the output on a single line with no newlines, which matches the flag
            // used by `Base64.decode` below.
            return Base64.encodeToString(bData, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.d("ItemProcess", "UnsupportedEncodingException", e);
            return null;
        }
    }

    /**
     * Returns null for null input. Text that cannot be Base64-decoded, or decodes to fewer than 8
     * bytes, is returned unchanged rather than treated as an error.
     */
    public static String decrpyItemContent(String strContent) {
        if (strContent == null)
            return null;

        byte[] bData = null;
        try {
            bData = Base64.decode(strContent, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d("ItemProcess", "decrpyItemContent: Exception");
        }

        if (bData == null || bData.length < BLOCK_SIZE) {
            Log.e("ItemProcess", "Can not decrypt,return original string");
            return strContent;
        }

        RC2Local rct = new RC2Local();
        byte[] byteArray = md5hasbyte(NODE);
        if (byteArray != null) {
            rct.init(byteArray, KEY_SIZE);
        }
        rct.setEncryptStatus(false);
        bData = rct.processByteArray(bData);

        // Returns null if `RC2Local` gives back nothing or less than one block.
        if (bData == null || bData.length < BLOCK_SIZE) {
            return null;
        }

        // The last byte is the padding count written during encryption. For example, a final 04
        // means 4 bytes are dropped, and an 8 drops a whole block.
        int paddingBytes = bData[bData.length - 1];
        int datasize = 0;
        if (paddingBytes == BLOCK_SIZE) {
            datasize = bData.length - BLOCK_SIZE;
        } else {
            datasize = bData.length - paddingBytes;
        }

        byte[] decryptData = new byte[datasize];
        System.arraycopy(bData, 0, decryptData, 0, datasize);
        // Each character is built from two bytes, low byte first. For example, 0x41 0x00 gives
        // 'A'.
        char[] chars = new char[decryptData.length / 2]; // this works due to
                                                         // int division
                                                         // rounding down
        for (int i = 0; i < chars.length; ++i) {
            int index = i * 2;
            int codePoint = (decryptData[index + 1] & 0xFF) << 8
                    | (decryptData[index] & 0xFF);
            chars[i] = (char) codePoint;
        }
        return new String(chars);
    }

    /**
     * Same padding and Base64 steps as `encrpyItemContent`, but keyed with SHA-256, so the result
     * is meant for `decryptRC2data`.
     */
    public static String encrpyItemContentWithSHA256(String strContent, Context context) {

        try {
            int datasize;
            byte[] bData;
            int offsetbytes = 2;
            // From Android O onward, "UTF-16LE" gives the bytes directly. Before O, "Unicode" is
            // used and its first two bytes are skipped through `offsetbytes`, so only the
            // character bytes are padded and encrypted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bData = strContent.getBytes("UTF-16LE");
                datasize = bData.length;
                offsetbytes = 0;
            } else {
                bData = strContent.getBytes("Unicode");
                datasize = bData.length - 2;
                offsetbytes = 2;
            }

            int left = datasize % BLOCK_SIZE;

            int paddingnum = BLOCK_SIZE;
            if (left != 0) {
                paddingnum -= datasize % BLOCK_SIZE;
            }
            byte[] bPaddingData = new byte[datasize + paddingnum];
            System.arraycopy(bData, offsetbytes, bPaddingData, 0, datasize);

            for (int i = 0; i < paddingnum; i++) {
                bPaddingData[datasize + i] = (byte) paddingnum;
            }

            RC2Local rct = new RC2Local();
            byte[] byteArray = sha256Hashbyte(NODE);
            // Unlike the MD5 path, `init` is called without a null check on the hash.
            rct.init(byteArray, KEY_SIZE);
            rct.setEncryptStatus(true);
            bData = rct.processByteArray(bPaddingData);

            return Base64.encodeToString(bData, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {

            return null;
        }
    }

    /**
     * Same contract as `md5hasbyte`: null for empty input or when the algorithm is unavailable.
     */
    private static byte[] sha256Hashbyte(String inStr) {
        MessageDigest sha256 = null;
        byte[] byteArray = null;

        if (inStr.length() == 0)
            return byteArray;

        try {
            sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(inStr.getBytes());
            byteArray = sha256.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e("ItemProcess","Exception: "+e.toString());
        }

        return byteArray;
    }

    /**
     * Takes raw encrypted bytes, not Base64. It decrypts with the SHA-256 key, then strips padding
     * and rebuilds characters as `decrpyItemContent` does.
     */
    public static String decryptRC2data(byte[] bData) {
        RC2Local rct = new RC2Local();
        byte[] byteArray = sha256Hashbyte(NODE);
        rct.init(byteArray, KEY_SIZE);
        rct.setEncryptStatus(false);
        bData = rct.processByteArray(bData);

        // Returns "" here, whereas `decrpyItemContent` returns null in the same case.
        if (bData == null || bData.length < BLOCK_SIZE) {
            return "";
        }

        int paddingBytes = bData[bData.length - 1];
        int datasize = 0;
        if (paddingBytes == BLOCK_SIZE) {
            datasize = bData.length - BLOCK_SIZE;
        } else {
            datasize = bData.length - paddingBytes;
        }

        Log.d("ItemProcess", "decrpyItemContent: datasize = " + datasize);
        byte[] decryptData = new byte[datasize];
        System.arraycopy(bData, 0, decryptData, 0, datasize);
        char[] chars = new char[decryptData.length / 2]; // this works due to
                                                         // int division
                                                         // rounding down
        for (int i = 0; i < chars.length; ++i) {
            int index = i * 2;
            int codePoint = (decryptData[index + 1] & 0xFF) << 8
                    | (decryptData[index] & 0xFF);
            chars[i] = (char) codePoint;
        }
        return new String(chars);
    }
}
