package nfc;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Stand-in for the radio's IsoDep link to a Calypso card: each APDU goes to the card's image.
 */
@Implements(IsoDep.class)
public class CardIsoDep extends ShadowIsoDep {

    /**
     * Unlike Android, needs no connect() first.
     */
    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) {
        return Card.present.answer(apdu);
    }
}
