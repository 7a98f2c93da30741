/*
 * Round-trips values through both of ItemProcess's encryptions. The first is encrpyItemContent
 * with decrpyItemContent. The second is encrpyItemContentWithSHA256, whose Base64 output is
 * decoded and handed to decryptRC2data. The values include a 19-character key and non-ASCII text.
 */
package com.honeywell.tools.beacontransmitter.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FMD value encryption: what is encrypted comes back from decryption. */
@RunWith(RobolectricTestRunner.class)
public class ItemProcessTest {

    @Test
    public void encryptedValuesComeBack() {
        for (String value : new String[]{"1234", "abcdefghijklmnopqrs", "Ünï"}) {
            String encrypted = ItemProcess.encrpyItemContent(value);
            // The encrypted form must differ from the plain value.
            assertNotEquals(value, encrypted);
            assertEquals(value, ItemProcess.decrpyItemContent(encrypted));

            String sha = ItemProcess.encrpyItemContentWithSHA256(value, RuntimeEnvironment.getApplication());
            assertEquals(value, ItemProcess.decryptRC2data(Base64.decode(sha, Base64.NO_WRAP)));
        }
    }

    @Test
    public void aValueThatIsNotEncryptedIsLeftAsItIs() {
        // A value that was never encrypted is returned unchanged rather than rejected.
        assertEquals("plain", ItemProcess.decrpyItemContent("plain"));
    }
}
