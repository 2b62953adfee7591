package nfc;

import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Stand-in for the radio's NfcA link to an Ultralight card: READ (0x30, page) answers the card's
 * 16 bytes from that page on.
 */
@Implements(NfcA.class)
public class CardNfcA extends ShadowBasicTagTechnology {

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        // Unlike Android, only READ reaches the card.
        if (data[0] != 0x30) {
            throw new IOException("Transceive failed");
        }
        return Card.present.read(data[1] & 0xff);
    }

    @Implementation
    protected void setTimeout(int timeout) {
    }
}
