/*
 * Robolectric tests of the Ultralight ticket path. Stub ticket images are tapped on the activity
 * through NfcA or MifareUltralight, or launch it, including torn and other-issuer tickets, and the
 * screen and toasts are checked. HexHelp's page and bit helpers are checked on a known dump.
 * parseUltralightData is fed built 16-page dumps to trace each branch of the ride count.
 */
package com.belvilix.etalons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.belvilix.etalons.ultralight.BasicUltralightInfo;
import com.belvilix.nfc.apis.mifare.R;

import nfc.Card;
import nfc.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UltralightTest {

    private static final String RIDES = "stubs/cards/ticket-rides.txt";
    /**
     * Tech code handed to Card.tag by the tests that read through MifareUltralight. Reads without
     * it use tag() with no codes.
     */
    private static final int MIFARE_ULTRALIGHT = 9;

    private static String readThrough(String image, int... techs) throws Exception {
        ActivityController<EtalonsActivity> phone = Phone.start(true, null);
        Phone.tap(phone, new Card(image).tag(techs));
        return Phone.screen(phone.get());
    }

    /**
     * Shared by both read paths, so they must give the same screen. 271466977538721 is
     * F6E5D4C3B2A1 in decimal, as hexHelpReadsPagesAndBits checks.
     */
    private static final String RIDES_SCREEN = "Number: 01-271466977538721\n\nType: Count, 10 rides\n"
            + "Rides: 6\n\nLast 2 events:\n";

    @Test
    public void readsATicketThroughNfcA() throws Exception {
        ActivityController<EtalonsActivity> phone = Phone.start(true, null);
        Phone.tap(phone, new Card(RIDES).tag());
        assertTrue(Phone.screen(phone.get()).contains(RIDES_SCREEN));
        assertTrue(ShadowToast.showedToast("Reading ticket"));
        assertEquals("Ticket read", ShadowToast.getTextOfLatestToast());
        Spanned text = (Spanned) ((TextView) phone.get().findViewById(R.id.tasklist_counttext)).getText();
        // Two image spans are expected, matching the two events listed under Last 2 events.
        assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);
    }

    @Test
    public void readsATicketThroughMifareUltralight() throws Exception {
        assertTrue(readThrough(RIDES, MIFARE_ULTRALIGHT).contains(RIDES_SCREEN));
    }

    @Test
    public void ticketPulledAwayMidReadToastsReadError() throws Exception {
        // The torn image fails partway through the read, which must end in the Read error toast.
        readThrough("stubs/cards/ticket-torn.txt", MIFARE_ULTRALIGHT);
        assertEquals("Read error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectsATicketOfAnotherIssuer() throws Exception {
        assertTrue(readThrough("stubs/cards/ticket-other.txt").contains("This is not a ticket from Rigas Satiksme."));
    }

    @Test
    public void launchedByATagReadsItOnResume() throws Exception {
        // The tag is given at start, as when a tag launches the app, and it is read on resume.
        ActivityController<EtalonsActivity> phone = Phone.start(true, new Card("stubs/cards/ticket-day.txt").tag());
        EtalonsActivity activity = phone.get();
        String screen = Phone.screen(activity);
        assertTrue(screen, screen.contains("Type: Count, 1 day\nLast 1 event:\n"));
        assertFalse(screen.contains("Rides:"));
        // Back from About or the settings, the launching tag is not read again.
        int toasts = ShadowToast.shownToastCount();
        // Seeing no new toast after pause and resume shows that the launching tag is not read
        // again.
        phone.pause().resume();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The manifest must send this package's tech-discovered intents to EtalonsActivity first.
        Intent tagIntent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(activity.getPackageName());
        assertEquals(EtalonsActivity.class.getName(), activity.getPackageManager()
                .queryIntentActivities(tagIntent, PackageManager.GET_META_DATA).get(0).activityInfo.name);
    }

    @Test
    public void hexHelpReadsPagesAndBits() {
        // Pages are 8 hex characters each, so page 4 is 25202282. getRow(card, 4, 3, 7) starts at
        // 4*8+3-1 = 34 and takes 7-1 = 6 characters, giving 202282.
        String card = "04A1B29FC3D4E5F6044800000000FF0725202282";
        assertEquals("202282", HexHelp.getRow(card, 4, 3, 7));
        assertEquals("25", HexHelp.getRow(card, 4, 1, 3));
        assertEquals("0000FF07", HexHelp.getRow(card, 3, 1, 9));
        assertEquals(271466977538721L, HexHelp.hexadecimalToDecimal("F6E5D4C3B2A1"));
        // 0000FF07 has 8 + 3 = 11 set bits out of 32, leaving 32 - 11 = 21 unset.
        assertEquals(11, HexHelp.GetSetBits("0000FF07"));
        assertEquals(21, HexHelp.GetUnsetBits("0000FF07"));
        // Only the first length bytes are converted, so the third byte is left out.
        assertEquals("0AFF", HexHelp.getHexString(new byte[]{0x0A, (byte) 0xFF, 0x01}, 2));
    }

    /** A 16-page ride ticket of version 25 with the given pages 3, 6 and 7. */
    private static String ticket(String page3, String page6, String page7) {
        // Pages 0 to 2, 4 and 5 are fixed, pages 3, 6 and 7 come from the arguments, and pages 8
        // to 15 follow. That makes 16 pages of 8 hex characters, 128 in all.
        return "04A1B29FC3D4E5F604480000" + page3 + "2520228200000000" + page6 + page7
                + "0801120400000000000000000000000009021530000000000000000000000000";
    }

    @Test
    public void countsRidesByTheTicketsBranch() throws Exception {
        EtalonsActivity activity = Phone.start(true, null).get();
        // tips 06: the ticket's rides less the unset bits of page 3.
        BasicUltralightInfo card = activity.parseUltralightData(ticket("FFFFFFF0", "0600A914", "00000000"));
        assertEquals("10 rides", card.getType());
        assertEquals(6, card.getRidesLeft());
        // A new-rides count on page 7 replaces the type and takes the same subtraction.
        card = activity.parseUltralightData(ticket("FFFFFFFE", "0000A914", "00000003"));
        assertEquals("3 rides", card.getType());
        assertEquals(2, card.getRidesLeft());
        // tips 80 with subtips 1B matches no branch: no rides.
        card = activity.parseUltralightData(ticket("FFFFFF00", "801BA914", "00000000"));
        assertEquals(0, card.getRidesLeft());
        // More unset bits than rides: shown as unrecognized.
        card = activity.parseUltralightData(ticket("00000000", "0600A914", "00000000"));
        assertEquals(-22, card.getRidesLeft());
        // The negative count must show as unrecognized on screen, not as a number.
        activity.displayData(card);
        assertTrue(Phone.screen(activity).contains("Rides: unrecognized"));
    }
}
