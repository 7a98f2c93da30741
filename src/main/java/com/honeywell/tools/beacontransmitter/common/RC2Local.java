package com.honeywell.tools.beacontransmitter.common;

import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * RC2 over whole 8-byte blocks, one block after another, as the FMD value encryption uses it.
 */
public class RC2Local {

    private final RC2Engine mEngine = new RC2Engine();
    private byte[] mKey;
    private int mEffectiveBits;
    private boolean mEncrypt;

    public void init(byte[] key, int effectiveBits) {
        mKey = key;
        mEffectiveBits = effectiveBits;
    }

    public void setEncryptStatus(boolean encrypt) {
        mEncrypt = encrypt;
    }

    /**
     * Returns null when there is no key or the data is not a whole number of blocks.
     */
    public byte[] processByteArray(byte[] data) {
        int blockSize = mEngine.getBlockSize();
        if (mKey == null || data == null || data.length % blockSize != 0) {
            return null;
        }
        mEngine.init(mEncrypt, new RC2Parameters(mKey, mEffectiveBits));
        byte[] out = new byte[data.length];
        for (int offset = 0; offset < data.length; offset += blockSize) {
            mEngine.processBlock(data, offset, out, offset);
        }
        return out;
    }
}
