/*
 * Robolectric tests of the Calypso path. Stub card images are tapped on a started EtalonsActivity,
 * and the screen text and toasts are checked. Navigo is also driven directly on the same image. An
 * IsoDep shadow records the thread that called transceive, so a test can tell the read ran off the
 * main thread.
 */
package com.belvilix.etalons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;
import android.os.Looper;

import com.belvilix.nfc.apis.mifare.R;

import fr.spiderboy.navigoat.Navigo;
import nfc.Card;
import nfc.CardIsoDep;
import nfc.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalypsoTest {

    /**
     * Card image holding every file. Both the screen test and the direct Navigo test use it.
     */
    private static final String FULL = "stubs/cards/calypso-full.txt";

    /**
     * Starts the activity with NFC on and no launching tag, taps the card, and returns the screen
     * as text.
     */
    private static String read(String image) throws Exception {
        ActivityController<EtalonsActivity> phone = Phone.start(true, null);
        Phone.tap(phone, new Card(image).tag());
        return Phone.screen(phone.get());
    }

    /** The radio's IsoDep link, noting the thread that talks to the card. */
    @Implements(IsoDep.class)
    public static class RadioThread extends CardIsoDep {
        /**
         * Static and overwritten on each exchange, so it holds the thread of the last transceive.
         * Nothing here resets it between tests.
         */
        static Thread thread;

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) {
            thread = Thread.currentThread();
            return super.transceive(apdu);
        }
    }

    @Test
    @Config(shadows = RadioThread.class)
    public void readsACalypsoCard() throws Exception {
        String screen = read(FULL);
        assertEquals("Card read", ShadowToast.getTextOfLatestToast());
        // The card read must not have run on the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), RadioThread.thread);
        // Two ride contracts, one time contract and three rides must appear in this order. The
        // screen is passed as the message, so a failure prints it.
        assertTrue(screen, screen.contains("Number: 439041101\nValid until: 31/12/2030\n\n2 contracts:\n"
                + "  4 / 10 valid until 31/12/2027\n  0 / 20 valid until 31/12/2025\n\n"
                + "1 time contract:\n  01/12/2026 - 31/12/2026\n\nMost recent rides:\n"
                + " 08:15 10/12/2026   22\n 17:40 11/12/2026   11\n 09:05 12/12/2026 Route #7\n"));
    }

    @Test
    public void cardThatRefusesEverySelectFailsToRead() throws Exception {
        // Every select is refused, so no file reaches 6A 83 and the activity shows the failure
        // toast.
        read("stubs/cards/calypso-other-app.txt");
        assertEquals("Failed to read. Hold it longer!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elementsNameEachFieldAndTheStopOfEachRide() throws Exception {
        // Built by hand with the app's own XML resources, so getElements and getId are checked
        // without the activity.
        Navigo navigo = new Navigo(new byte[]{0x1A, 0x2B, 0x3C, 0x4D},
                RuntimeEnvironment.getApplication().getResources().getXml(R.xml.card_struct),
                RuntimeEnvironment.getApplication().getResources().getXml(R.xml.stations));
        IsoDep isodep = IsoDep.get(new Card(FULL).tag());
        navigo.parseIsoDep(isodep);
        List<String> elements = navigo.getElements();
        assertTrue(elements.contains("Environment 1: EnvEndDate = 31/12/2030"));
        assertTrue(elements.contains("Contracts 3: ContractKind = 2"));
        assertTrue(elements.contains("EventLog 1: EventTime = 08:15"));
        // EventLocation is a station field: a known code prints its name and an unknown one prints
        // its number, as the next line shows.
        assertTrue(elements.contains("EventLog 1: EventLocation = Centrālā stacija"));
        assertTrue(elements.contains("EventLog 3: EventLocation = 9"));
        // getId is upper-case hex of the id bytes, unlike the decimal number fillBasicInfo puts on
        // screen.
        assertEquals("1A2B3C4D", navigo.getId());
    }
}
