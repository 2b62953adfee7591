package nfc;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Stand-in for the radio's MifareUltralight link: readPages answers the card's four pages from
 * the given one on. The constructor needs no NfcA of the tag.
 */
@Implements(MifareUltralight.class)
public class CardUltralight extends ShadowBasicTagTechnology {

    @Implementation
    protected void __constructor__(Tag tag) {
    }

    /**
     * Skips Android's page-index and connect checks.
     */
    @Implementation
    protected byte[] readPages(int page) throws IOException {
        return Card.present.read(page);
    }
}
