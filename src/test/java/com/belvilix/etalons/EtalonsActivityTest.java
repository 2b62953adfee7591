/*
 * Robolectric tests of EtalonsActivity's screens and navigation around a tag read. They cover
 * which screen shows with the NFC radio on, off or missing, which tech lists it listens for, the
 * options menu, the about screen, rotation, and the Phone start entry that prints toasts and
 * screen to standard output. nfc.Phone starts the activity and switches the radio between steps.
 */
package com.belvilix.etalons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvilix.nfc.apis.mifare.R;

import nfc.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class EtalonsActivityTest {

    @Test
    public void startsWithNfcOnAndListensForTickets() throws Exception {
        // Radio on and no launching tag.
        EtalonsActivity activity = Phone.start(true, null).get();
        assertTrue(Phone.screen(activity).contains("Hold a ticket to the back of the phone."));
        // Four tech lists of one tech each. Inner lists must all match and outer lists are
        // alternatives, so a tag with any one of these techs is delivered.
        assertArrayEquals(new String[][]{{"android.nfc.tech.NfcA"}, {"android.nfc.tech.NfcB"},
                        {"android.nfc.tech.IsoDep"}, {"android.nfc.tech.MifareUltralight"}},
                shadowOf(NfcAdapter.getDefaultAdapter(activity)).getTechLists());
    }

    @Test
    public void startsWithNfcOffAndOpensNfcSettings() throws Exception {
        EtalonsActivity activity = Phone.start(false, null).get();
        assertTrue(Phone.screen(activity).contains("NFC is off"));
        // On the NFC-off screen, nfc_settings is the button that must open the system NFC
        // settings.
        activity.findViewById(R.id.nfc_settings).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void swapsScreensWhenTheRadioIsSwitchedWhileAway() throws Exception {
        // The radio is switched while the activity is paused, and the screen must follow on
        // resume. tasklist_counttext marks the on screen and off_text the off screen.
        ActivityController<EtalonsActivity> phone = Phone.start(false, null);
        phone.pause();
        Phone.radio(true);
        phone.resume();
        assertNotNull(phone.get().findViewById(R.id.tasklist_counttext));
        phone.pause();
        Phone.radio(false);
        phone.resume();
        assertNull(phone.get().findViewById(R.id.tasklist_counttext));
        assertNotNull(phone.get().findViewById(R.id.off_text));
    }

    /** An Android whose NfcAdapter lacks the calls the app makes. */
    @Implements(NfcAdapter.class)
    public static class NoNfcCalls extends ShadowNfcAdapter {
        /**
         * Throwing NoSuchMethodError mimics an Android that lacks this call. The test expects the
         * no-NFC screen in its place.
         */
        @Implementation
        protected static NfcAdapter getDefaultAdapter(Context context) {
            throw new NoSuchMethodError("getDefaultAdapter");
        }
    }

    @Test
    @Config(shadows = NoNfcCalls.class)
    public void phoneWithoutTheNfcCallsGetsACloseButton() {
        // Built directly with Robolectric rather than through Phone, with the shadow above
        // supplying getDefaultAdapter.
        EtalonsActivity activity = Robolectric.buildActivity(EtalonsActivity.class).setup().get();
        assertEquals("Sorry, your device has no NFC!\nClose\n", Phone.screen(activity));
        // On the no-NFC screen, the same nfc_settings button reads Close and finishes the
        // activity.
        activity.findViewById(R.id.nfc_settings).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensNfcSettingsAndAbout() throws Exception {
        EtalonsActivity activity = Phone.start(true, null).get();
        Menu menu = new RoboMenu(activity);
        // Items are checked by position: 0 is NFC Settings and 1 is About.
        activity.onCreateOptionsMenu(menu);
        assertEquals("NFC Settings", menu.getItem(0).getTitle());
        assertEquals("About", menu.getItem(1).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onOptionsItemSelected(menu.getItem(1));
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutTellsWhatTheAppReads() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // AboutActivity sets one bare TextView as its content, so that view is the content frame's
        // first child.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Etalons reads Riga transit tickets over NFC"));
    }

    @Test
    public void rotationShowsTheLastTextAgain() throws Exception {
        ActivityController<EtalonsActivity> phone = Phone.start(true, null);
        EtalonsActivity activity = phone.get();
        TextView text = (TextView) activity.findViewById(R.id.tasklist_counttext);
        // Blanking the text first shows that the text after rotation comes from the activity
        // showing it again, not from the view keeping its old state.
        text.setText("");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        phone.configurationChange(landscape);
        // The same instance must survive the change, so rotation is handled in place rather than
        // by recreating the activity.
        assertSame(activity, phone.get());
        assertEquals("Hold a ticket to the back of the phone.", text.getText().toString());
    }

    @Test
    public void readmeStartPrintsToastsAndScreen() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The card system property picks the image. Both it and System.out are restored in
        // finally, so later tests see neither change.
        System.setProperty("card", "stubs/cards/calypso-blank.txt");
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new Phone().start();
        } finally {
            System.setOut(out);
            System.clearProperty("card");
        }
        String screen = printed.toString("UTF-8");
        // Toasts print as toast: lines, before a screen: block holding the screen's text.
        assertTrue(screen, screen.startsWith("toast: Card read\nscreen:\nEtalons\nNumber: 168496141\n"));
        assertTrue(screen, screen.contains("This card seems to be brand new and blank."));
    }
}
