/*
 * Reads transit tickets over NFC and shows what they contain. The activity picks a layout from the
 * adapter's state, then receives scanned tags through foreground dispatch, either as the launching
 * intent in onResume or as a new intent in onNewIntent, and both paths go through resolveIntent.
 * Ultralight-style tickets are read on the main thread as a 128-character hex dump, which
 * parseUltralightData decodes into a BasicUltralightInfo for displayData. NfcB cards are handed to
 * NfcReaderTask, which fills calypsoStructured through the Navigo parser off the main thread, and
 * showCalypsoData renders the result. The text on screen is kept in store_text so
 * onConfigurationChanged can put it back.
 */
package com.belvilix.etalons;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvilix.etalons.calypso.BasicCalypsoInfo;
import com.belvilix.etalons.ultralight.BasicUltralightInfo;
import com.belvilix.etalons.ultralight.UltralightEvent;
import com.belvilix.nfc.apis.mifare.R;
import com.telly.mrvector.MrVector;

import fr.spiderboy.navigoat.Navigo;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Single screen of the app that owns the NFC lifecycle, the card decoding and the rendering of
 * results into the one TextView tasklist_counttext.
 */
public class EtalonsActivity extends ActionBarActivity {

    public final String TAG = "EtalonsActivity";
    String writetext = "";
    /**
     * True only while the nfc layout is set; nfcOn and nfcOff keep it in step with setContentView
     * so onResume can tell when the adapter's state has changed since the last layout switch.
     */
    private boolean nfc_on;
    /**
     * Static, so these dispatch settings are shared by every instance; onCreate builds them and
     * onResume passes them to enableForegroundDispatch.
     */
    private static NfcAdapter mAdapter;
    private static PendingIntent mPendingIntent;
    private static IntentFilter[] mFilters;
    private static String[][] mTechLists;
    /**
     * Tech class names as returned by Tag.getTechList, compared as strings in resolveIntent to
     * choose a read path.
     */
    private static final String UL_TYPE = "android.nfc.tech.MifareUltralight";
    private static final String CALYPSO_TYPE = "android.nfc.tech.NfcB";
    private static final String A_TYPE = "android.nfc.tech.NfcA";
    private static final int NETWORK = 4;
    public Toaster toaster;
    /**
     * Filled in the background by NfcReaderTask through Navigo.fillBasicInfo, then read on the
     * main thread in onPostExecute; resolveIntent replaces it with a fresh object before each
     * Calypso read.
     */
    public BasicCalypsoInfo calypsoStructured = null;


    /**
     * Holds the styled text last put on screen, so a configuration change can restore it without
     * reading the card again.
     */
    SpannableStringBuilder store_text = new SpannableStringBuilder();

    /**
     * Created per Calypso tag in resolveIntent and used by NfcReaderTask, so it must be assigned
     * before the task executes.
     */
    private Navigo navigo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfc_on = false;
        Log.v(TAG, "onCreate");
        toaster = new Toaster(getApplicationContext());
        overridePendingTransition(R.anim.fade, R.anim.fade_out);
        // NoSuchMethodError from the NFC calls is treated as a device without NFC support, and
        // noNfc replaces the layout.
        try {
            mAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mAdapter == null || !mAdapter.isEnabled()) {
                nfcOff();
            } else {
                nfcOn();
            }
            // FLAG_ACTIVITY_SINGLE_TOP makes a tag scanned while this activity is on top arrive
            // through onNewIntent instead of starting a second instance.
            mPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndef.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }

            mFilters = new IntentFilter[]{ndef, };
            // Each inner array is a separate alternative for foreground dispatch, so a tag matches
            // if it offers any one of NfcA, NfcB, IsoDep or MifareUltralight.
            mTechLists = new String[][]{new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()}, new String[]{IsoDep.class.getName()}, new String[]{MifareUltralight.class.getName()}};
        } catch (NoSuchMethodError err) {
            noNfc();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        Log.d(TAG, resultCode + "...onresults..." + requestCode);
        overridePendingTransition(R.anim.fade, R.anim.fade_out);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the nfc layout holds tasklist_counttext, so the restore is skipped while the off or
        // no-NFC layout is shown.
        if (nfc_on) {
            Log.d(TAG, "onConfigurationChanged: ");
            TextView on_text = (TextView) findViewById(R.id.tasklist_counttext);
            on_text.setText(store_text);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Resuming while nfc is " + (nfc_on ? "on" : "off"));
        try {
            // Switches layout only on a change: NFC turned off in settings while the nfc layout is
            // shown, or turned on while the off layout is shown.
            if ((mAdapter == null || !mAdapter.isEnabled()) && nfc_on) {
                nfcOff();
            } else if ((mAdapter != null && mAdapter.isEnabled()) && !nfc_on) {
                nfcOn();
            }
        } catch (NoSuchMethodError err) {
            noNfc();
            return;
        }
        // Foreground dispatch makes tags scanned while this activity is in front come here. A null
        // adapter throws here and is only logged.
        try {
            mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        } catch (Exception e) {
            Log.e(TAG, "Problem with enableForegroundDispatch.");
        } finally {
            try {
                // The adapter is fetched again after dispatch is set up, so the off layout is
                // shown if NFC became unavailable in the meantime.
                mAdapter = NfcAdapter.getDefaultAdapter(this);
                if (mAdapter == null || !mAdapter.isEnabled()) {
                    nfcOff();
                }
            } catch (NoSuchMethodError err) {
                noNfc();
            }
        }
        Log.d(TAG, "Resumer got tech intent, resolving intent: " + getIntent());
        try {
            // getIntent still returns the launching intent, because onNewIntent does not replace
            // it. It is replaced by a blank intent below, so a tag launch is resolved only once.
            resolveIntent(getIntent());
        } catch (Exception e) {
            toaster.show("Something went wrong.");
            Log.e(TAG, e.getMessage());
        }
        // A blank intent has no action, so a later onResume finds no NFC action in resolveIntent
        // and does nothing.
        setIntent(new Intent());
    }

    /**
     * Dispatches a tag by its tech list to one of three read paths; intents with other actions are
     * ignored, and errors not caught inside propagate to the caller's catch in onResume or
     * onNewIntent.
     */
    void resolveIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Log.v(TAG, "Resolving NFC intent");
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            String tech = null;
            String[] techlist = tag.getTechList();

            // The last NfcB or NfcA entry in the list wins; for example, [NfcA, MifareUltralight]
            // selects the NfcA path, and a list with neither falls back to the Ultralight path.
            for (String tmp : techlist) {
                if (CALYPSO_TYPE.equals(tmp)) {
                    tech = tmp;
                } else if (A_TYPE.equals(tmp)) {
                    tech = tmp;
                }
            }
            if (tech == null) {
                tech = UL_TYPE;
            }

            if (tech.equals(CALYPSO_TYPE)) {
                Log.v(TAG, "Calypso card: " + Arrays.toString(tag.getId()));
                try {
                    calypsoStructured = new BasicCalypsoInfo();
                    // Navigo is given the tag ID and two XML resources; the actual card reading
                    // happens in NfcReaderTask, so this method returns before the card data is
                    // available.
                    navigo = new Navigo(tag.getId(),
                            getResources().getXml(R.xml.card_struct),
                            getResources().getXml(R.xml.stations));
                    synchronized (this) {
                        new NfcReaderTask().execute(tag);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error when reading tag");
                }
            }
            if (tech.equals(A_TYPE)) {
                Log.v(TAG, "A type card");
                NfcA mfc = NfcA.get(tag);
                try {
                    mfc.connect();
                    Log.e(TAG, "Tag is connected: " + mfc.isConnected());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // setTimeout on NfcA exists only from API 14, hence the version check; 100
                        // ms is the limit for each transceive below.
                        mfc.setTimeout(100);
                    }

                    StringBuffer cardData = new StringBuffer(512);


                    toaster.show("Reading ticket");
                    // Four READ commands (0x30 followed by a page address) at pages 0, 4, 8 and 12
                    // each return 16 bytes under the Ultralight command set, so the buffer ends up
                    // with 64 bytes, which parseUltralightData expects as 128 hex characters.
                    for (int cA=0;cA<=3;cA++){
                        byte[] readCMD = new byte[]{0x30, (byte) (cA * 4)};
                        byte[] data = mfc.transceive(readCMD);
                        cardData.append(HexHelp.getHexString(data, data.length));
                    }

                    toaster.show("Ticket read");

                    String cardComplete = cardData.toString();
                    BasicUltralightInfo returnCard = parseUltralightData(cardComplete);
                    displayData(returnCard);

                } catch (Exception e) {
                    Log.e(TAG, "Error when reading tag");
                    toaster.show("Read error");
                } finally {
                    // Closing is done even after a failed read so the tag connection is released;
                    // an error while closing is ignored.
                    try { mfc.close(); } catch (IOException e) {}
                }
            }
            if (tech.equals(UL_TYPE)) {
                Log.v(TAG, "Ultralight card");
                MifareUltralight mfc = MifareUltralight.get(tag);

                try {
                    mfc.connect();
                    StringBuffer card = new StringBuffer(512);
                    toaster.show("Reading ticket");

                    for (int cA=0;cA<=3;cA++){
                        // readPages returns four pages per call, so cA = 0..3 covers pages 0 to
                        // 15, the same 64 bytes as the NfcA path.
                        byte[] data = mfc.readPages(cA * 4); // 16 bytes
                        card.append(HexHelp.getHexString(data, data.length));
                    }

                    toaster.show("Ticket read");
                    String cardComplete = card.toString();
                    BasicUltralightInfo returnCard = parseUltralightData(cardComplete);
                    displayData(returnCard);

                } catch (IOException e) {
                    try { Log.e(TAG, e.getLocalizedMessage());
                        // NETWORK is a constant, so this always shows "Read error".
                        switch(NETWORK) {
                            case NETWORK: toaster.show("Read error");
                                break;
                        }
                    } catch (Exception e2) {}
                } finally {
                    try { mfc.close(); } catch (IOException e) {}
                }
            }
        }
    }

    /**
     * Decodes the 128-character hex dump into a BasicUltralightInfo. Only the card number and the
     * ticketFromRS flag are always set; every other field is set only when the check on row 4
     * matches. Fields are picked with HexHelp.getRow and compared against fixed hex codes.
     */
    BasicUltralightInfo parseUltralightData(String cardComplete) {
        BasicUltralightInfo card = new BasicUltralightInfo();
        StringBuffer printable = new StringBuffer(1012);
        StringBuffer debugpages = new StringBuffer(1012);
        // Page cA takes characters cA*8 up to cA*8+8, so page 3 is characters 24 to 31 and page 15
        // ends at 128; a shorter dump throws StringIndexOutOfBoundsException here.
        for (int cA = 0; cA <= 15; cA++) {
            printable.append("<font color=\'#6b6b6b\'><i>Page " + (cA < 10 ? "0" : "") + cA + ":</i></font> <font color=\'#9f9f9f\'>"
                    + cardComplete.substring(cA * 8, (cA * 8) + 8) + "</font><br />");
            debugpages.append("Page " + (cA < 10 ? "0" : "") + cA + ": "
                    + cardComplete.substring(cA * 8, (cA * 8) + 8) + "\n");
        }

        StringBuffer cardNum = new StringBuffer(12);
        // Six pieces are taken from rows 1 and 0 with the column index falling (7, 5, 3, 1, then
        // 5, 3), joined in that order, and the result is converted from hex to a decimal string
        // that becomes the card number.
        String reversais = cardNum.append
                (HexHelp.getRow(cardComplete, 1, 7, 3))
                .append(HexHelp.getRow(cardComplete, 1, 5, 3))
                .append(HexHelp.getRow(cardComplete, 1, 3, 3))
                .append(HexHelp.getRow(cardComplete, 1, 1, 3))
                .append(HexHelp.getRow(cardComplete, 0, 5, 3))
                .append(HexHelp.getRow(cardComplete, 0, 3, 3)).toString();
        card.setCardUID(String.valueOf(HexHelp.hexadecimalToDecimal(reversais)));


        // Any value other than this exact code marks the card as not a Rigas Satiksme ticket, and
        // the method returns with only the UID and this flag set.
        if (!HexHelp.getRow(cardComplete, 4, 3, 7).equals("202282")) {
            card.setTicketFromRS(false);
        } else {
            card.setTicketFromRS(true);

            if (!HexHelp.getRow(cardComplete, 4, 1, 3).equals("25")) {
                card.setNewCard(false);
            } else {
                card.setNewCard(true);

            }
            // The version is stored as read whether or not the new-card check matched.
            card.setVersion(HexHelp.getRow(cardComplete, 4, 1, 3));

            // Maps the type code to a label and ride count; the one-day codes clear
            // rideCountTicket instead of setting a count, and an unknown code keeps the raw value
            // in the label.
            String veids = HexHelp.getRow(cardComplete, 6, 5, 3);
            if (veids.equals("89") || veids.equals("8B")) {
                card.setType("5 rides");
                card.setRides(5);
            } else if (veids.equals("0E")) {
                card.setType("4 rides");
                card.setRides(4);
            } else if (veids.equals("A9") || veids.equals("AB")) {
                card.setType("10 rides");
                card.setRides(10);
            } else if (veids.equals("C9") || veids.equals("CB") || veids.equals("6D") || veids.equals("6E")) {
                card.setType("20 rides");
                card.setRides(20);
            } else if (veids.equals("29") || veids.equals("2B") || veids.equals("AD")) {
                card.setType("1 day");
                card.setRideCountTicket(false);
            } else {
                card.setType("unrecognized (" + veids + ")");
            }

            // A non-zero count in row 7 overrides the type and ride count set above; for example,
            // a value of 3 gives rides 3 and type "3 rides", and a value of 1 gives "1 ride".
            String veidsNew = HexHelp.getRow(cardComplete, 7, 7, 3);

            int newrides = (int) HexHelp.hexadecimalToDecimal(veidsNew);
            boolean newride = false;
            // newride also decides the ride calculation below, sending the card to the branch that
            // subtracts from the ride count.
            if (newrides > 0) {
                String c = "";
                if (newrides > 1) {
                    c = "s";
                }
                card.setRides(newrides);
                card.setType(newrides + " ride" + c);
                newride = true;
            }
            // Reset to empty so displayData can always prepend it; the prefix is filled in only
            // for new cards with one of the listed codes, each ending in ", " to sit before the
            // type text.
            card.setTransportType("");
            if (card.isNewCard()) {
                if (HexHelp.getRow(cardComplete, 6, 7, 3).equals("14") ||
                        HexHelp.getRow(cardComplete, 6, 7, 3).equals("3A")) {
                    card.setTransportType("Count, ");
                } else if (HexHelp.getRow(cardComplete, 6, 7, 3).equals("2D")) {
                    card.setTransportType("Minibus, ");
                } else if (HexHelp.getRow(cardComplete, 6, 7, 3).equals("1A")) {
                    card.setTransportType("Time, ");
                }
            }

            int braucieni = 0;
            String tips = HexHelp.getRow(cardComplete, 6, 1, 3);
            String subtips = HexHelp.getRow(cardComplete, 6, 3, 3);


            // The first branch counts set bits in a row-3 value and is skipped whenever newride is
            // true. The second subtracts unset bits of a longer row-3 value from the ride count.
            // Because && binds tighter than ||, the second test reads as "06", or "0A" with "08",
            // or "00" with "B9", or newride. For example, tips "00" with subtips "B9" fails all
            // three first tests and takes the second branch. When neither branch matches, rides
            // left stays 0.
            if (((tips.equals("00") && subtips.equals("00")) ||
                    (tips.equals("00") && !subtips.equals("B9")) ||
                    (tips.equals("80") && !(subtips.equals("1B") || subtips.equals("14"))))
                    && !newride) {
                braucieni = HexHelp.GetSetBits(HexHelp.getRow(cardComplete, 3, 1, 7));
            } else if (tips.equals("06") || tips.equals("0A") && subtips.equals("08") ||
                    tips.equals("00") && subtips.equals("B9") || newride) {
                Log.d(TAG, "RIDES NOW BRAUC:" + card.getRidesLeft());

                braucieni = card.getRides() - HexHelp.GetUnsetBits(HexHelp.getRow(cardComplete, 3, 1, 9));
            }

            card.setRidesLeft(braucieni);
            Log.d(TAG, braucieni + "RIDES NOW:" + card.getRidesLeft());

            UltralightEvent event1 = new UltralightEvent();
            // Row 8 holds the first event's transport code; "00" sets a null type, which keeps the
            // event out of the list below, and any unknown code becomes "?".
            if ("08".equals(HexHelp.getRow(cardComplete, 8, 1, 3))) event1.setTransportType("bus");
            else if ("09".equals(HexHelp.getRow(cardComplete, 8, 1, 3))) event1.setTransportType("tram");
            else if ("0A".equals(HexHelp.getRow(cardComplete, 8, 1, 3))) event1.setTransportType("trolley");
            else if ("00".equals(HexHelp.getRow(cardComplete, 8, 1, 3))) event1.setTransportType(null);
            else event1.setTransportType("?");

            if(event1.getTransportType() != null) card.getEvents().add(event1);

            UltralightEvent event2 = new UltralightEvent();
            // The same decoding applies to the second event in row 12, so the card carries zero,
            // one or two events.
            if ("08".equals(HexHelp.getRow(cardComplete, 12, 1, 3))) event2.setTransportType("bus");
            else if ("09".equals(HexHelp.getRow(cardComplete, 12, 1, 3))) event2.setTransportType("tram");
            else if ("0A".equals(HexHelp.getRow(cardComplete, 12, 1, 3))) event2.setTransportType("trolley");
            else if ("00".equals(HexHelp.getRow(cardComplete, 12, 1, 3))) event2.setTransportType(null);
            else event2.setTransportType("?");

            if(event2.getTransportType() != null) card.getEvents().add(event2);


            Log.d("EtalonsActivityPGd", "##########\n" + debugpages);

        }
        return card;
    }

    /**
     * Rebuilds store_text from a decoded Ultralight card and puts it into the text view; the
     * non-RS case shows a single plain message.
     */
    public void displayData(BasicUltralightInfo card) {
        TextView t = (TextView) findViewById(R.id.tasklist_counttext);

        if (!card.isTicketFromRS()) {
            store_text.clear();
            store_text.append("This is not a ticket from Rigas Satiksme.");
            t.setText(store_text);
        } else {
            store_text.clear();
            SpannableStringBuilder builder = store_text;

            // Icons are sized to 80% of the text's line height; a 50 px line gives 40 px square
            // icons, so they sit within one line.
            int maxSpace = (int)((t.getLineHeight()) * 0.8);
            builder.append(Html.fromHtml("<font color=\'#9f9f9f\'>Number:</font> <b>01-" + card.getCardUID() + "</b><br /><br />"));

            if (!card.isNewCard()) {
                builder.append(Html.fromHtml("<font color=\'#9f9f9f\'>Looks like really old card.</font><br /><br />"));
            }
            builder.append(Html.fromHtml("<font color=\'#9f9f9f\'>Type:</font> "
                    + card.getTransportType() + "<b>" + card.getType() + "</b><br />"));

            // One-day tickets skip the ride line because parseUltralightData cleared
            // rideCountTicket; a negative count, which the subtraction branch can produce, is
            // shown as unrecognized.
            if (card.isRideCountTicket()) {
                if(card.getRidesLeft()>=0){
                    builder.append(Html.fromHtml("<font color=\'#9f9f9f\'>Rides:</font> <b>" + card.getRidesLeft() + "</b><br /><br />"));
                } else {
                    builder.append(Html.fromHtml("<font color=\'#9f9f9f\'>Rides:</font> <b>unrecognized</b><br /><br />"));
                }
            }

            if (card.getEvents().size() > 0) {
                String multipleC = "";
                if (card.getEvents().size() > 1) {
                    multipleC = "s";
                }
                builder.append(Html.fromHtml("<font color=\'#9f9f9f\'>Last " + card.getEvents().size() + " event" + multipleC + ":</font><br />"));

                Iterator<UltralightEvent> it = card.getEvents().iterator();
                while (it.hasNext()) {
                    UltralightEvent event = it.next();
                    // All three icons are inflated again for each event, and mutate lets the alpha
                    // change on one icon without changing the others.
                    Drawable trolley_icon = MrVector.inflate(getResources(), R.drawable.icon_trolley);
                    trolley_icon.setBounds(0, 0, maxSpace, maxSpace);


                    Drawable bus_icon = MrVector.inflate(getResources(), R.drawable.icon_bus);
                    bus_icon.setBounds(0, 0, maxSpace, maxSpace);


                    Drawable tram_icon = MrVector.inflate(getResources(), R.drawable.icon_tram);
                    tram_icon.setBounds(0, 0, maxSpace, maxSpace);

                    ImageSpan ims = null;
                    int iconAl = 255;
                    if ("bus".equals(event.getTransportType())) {
                        Drawable icon = bus_icon.mutate();
                        icon.setAlpha(iconAl);
                        ims = new ImageSpan(icon,
                                ImageSpan.ALIGN_BASELINE);
                    } else if ("tram".equals(event.getTransportType())) {
                        Drawable icon = tram_icon.mutate();
                        icon.setAlpha(iconAl);
                        ims = new ImageSpan(icon,
                                ImageSpan.ALIGN_BASELINE);
                    } else if ("trolley".equals(event.getTransportType())) {
                        Drawable icon = trolley_icon.mutate();
                        icon.setAlpha(iconAl);
                        ims = new ImageSpan(icon,
                                ImageSpan.ALIGN_BASELINE);
                    }

                    // An icon is shown by appending one space and attaching the ImageSpan to that
                    // last character; events with the "?" type get no span and show "?? " instead.
                    if(ims != null) {
                        builder.append(" ");
                        builder.setSpan(ims, builder.length() - 1, builder.length(), 0);
                    } else {
                        builder.append(Html.fromHtml("?? "));
                    }


                    builder.append(Html.fromHtml("<br />"));

                }

            }


            // store_text is the builder itself, so the text view and the copy kept for
            // configuration changes are the same object.
            t.setText(store_text);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // Only ACTION_TECH_DISCOVERED is handled here, while resolveIntent also accepts
        // ACTION_TAG_DISCOVERED; the error toast asks the user to tap again because a failed read
        // is not retried.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Log.d(TAG, "Resolving tag, got new intent: " + intent);
            try {
                resolveIntent(intent);
            } catch (Exception e) {
                toaster.show("Something went wrong. Put the phone on the ticket again.");
            }
        }
    }

    /**
     * Shows the NFC-disabled layout whose button opens the settings; onResume switches back once
     * NFC is enabled.
     */
    private void nfcOff() {
        Log.d(TAG, "nfcOff");
        setContentView(R.layout.nfc_off);
        Button buttonNFC = (Button) findViewById(R.id.nfc_settings);
        buttonNFC.setOnClickListener(new OnNfcListener());
        nfc_on = false;
    }

    private void nfcOn() {
        Log.d(TAG, "nfcOn");
        setContentView(R.layout.nfc);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.toolbar_icon);


            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // Copies the layout's initial text into store_text so a configuration change before any
        // scan restores that text and does not blank the view.
        TextView on_text = (TextView) findViewById(R.id.tasklist_counttext);

        store_text.clear();
        store_text.append(on_text.getText().toString());

        nfc_on = true;
    }

    /**
     * Used when the device has no NFC support at all: the settings button becomes a Close button
     * that finishes the activity, and nfc_on stays as it was.
     */
    private void noNfc() {
        Log.d(TAG, "noNfc");
        setContentView(R.layout.nfc_off);
        Button buttonNFC = (Button) findViewById(R.id.nfc_settings);
        TextView off_text = (TextView) findViewById(R.id.off_text);
        store_text.clear();
        store_text.append("Sorry, your device has no NFC!");
        off_text.setText(store_text);
        buttonNFC.setText("Close");
        buttonNFC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected class OnNfcListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startWirelessSettings();
        }
    }

    public void startWirelessSettings() {
        Log.d(TAG, "Starting wireless settings");
        Intent intent;
        // The NFC settings screen action exists from API 16; older versions open the general
        // wireless settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        } else {
              intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.fade, R.anim.hold);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "Newmenu");
        // Two items are added in code and then the XML menu is inflated into the same menu;
        // onOptionsItemSelected handles the two added IDs and passes others to the superclass.
        menu.clear();
        MenuItem mi = menu.add(0, R.id.nfc_action, 0, "NFC Settings");
        mi.setIcon(R.drawable.ic_menu_manage);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS |
                                            MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItem mm = menu.add(0, R.id.about_action, 0, "About");
        mm.setIcon(R.drawable.ic_menu_emoticons);
        MenuItemCompat.setShowAsAction(mm, MenuItemCompat.SHOW_AS_ACTION_ALWAYS |
                MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }

    void startAboutActivity() {
        Intent myIntent = new Intent(this, AboutActivity.class);
        startActivityForResult(myIntent, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.about_action: {
                startAboutActivity();
                break;
            }
            case R.id.nfc_action: {
                startWirelessSettings();
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    /**
     * Renders a Calypso card in three optional sections: counted contracts, time contracts and the
     * event log. Each section walks parallel lists by index, greys out expired or used-up entries,
     * and skips any entry where one list is shorter with IndexOutOfBoundsException.
     */
    public void showCalypsoData(BasicCalypsoInfo calypso) {
        TextView t = (TextView) findViewById(R.id.tasklist_counttext);
        store_text.clear();
        SpannableStringBuilder builder = store_text;
        // Icon sizes are fractions of the line height: 0.8 for transport icons, 0.9 for the clock,
        // 0.7 for the contract icon, and 0.2 as the hourglass's top-left offset. A 50 px line
        // gives 40, 45, 35 and 10 px.
        int maxSpace = (int)((t.getLineHeight()) * 0.8);
        int maxSpaceClock = (int)((t.getLineHeight()) * 0.9);
        int maxBusB = (int)((t.getLineHeight()) * 0.7);
        int hglB = (int)((t.getLineHeight()) * 0.2);
        Date nowDate = new Date();

        builder.append(Html.fromHtml("<font color=\'#9f9f9f\'>Number:</font> <b>"
                + calypso.getCardUID() + "</b><br />"));

        if(calypso.getValidityDate() == null) {
            builder.append(Html.fromHtml("<br /><br />This card seems to be brand new and blank."));
        } else {
            builder.append(Html.fromHtml("<font color=\'#9f9f9f\'>Valid until:</font> <b>"
                    + calypso.getValidityDate() + "</b><br /><br />"));
        }


        // Contract dates are parsed in dd/MM/yyyy; a fixed cutoff date is parsed once, and any
        // contract date before it is greyed like an expired one.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date validityChange = null;
        try {
            validityChange = formatter.parse("29/02/2016");
        } catch (ParseException e) {

        }


        if(calypso.getContracts().getDates() != null) {

            String multipleC = "";
            if(calypso.getContracts().getDates().size()>1) multipleC="s";
            if(calypso.getContracts().getDates().size()>0) {
                builder.append(Html.fromHtml("<font color=\'#9f9f9f\'>" + calypso.getContracts().getDates().size() + " contract" + multipleC + ":</font><br />"));
            }
                for (int cA = 0; cA < calypso.getContracts().getDates().size(); cA++) {

                    Drawable type_normal = MrVector.inflate(getResources(), R.drawable.icon_type_normal);
                    type_normal.setBounds(0, 0, maxBusB, maxBusB);

                    String before = "", after = "";
                    int iconAl = 255;

                    if (calypso.getContracts().getDates().get(cA) != null) {
                        try {

                            // A contract whose date is before now or before the cutoff is drawn in
                            // grey with icon alpha 140 in place of 255; an unparseable date leaves
                            // it in normal colour.
                            if (formatter.parse(calypso.getContracts().getDates().get(cA)).before(nowDate) ||
                                    formatter.parse(calypso.getContracts().getDates().get(cA)).before(validityChange)) {
                                before = "<font color=\'#4B4B4B\'>";
                                after = "</font>";
                                iconAl = 140;
                            }


                        } catch (ParseException e) {
                        }
                    }

                    try {
                        int ridesLeft = Integer.parseInt(calypso.getContracts().getRidesLeft().get(cA));
                        int ridesTotal = Integer.parseInt(calypso.getContracts().getRides().get(cA));
                        String total = "" + ridesTotal;

                        // When more rides remain than the stated total, the total is shown as
                        // "<total>*X"; for example, ridesLeft 12 with total 10 prints "12 / 10*X".
                        if(ridesLeft > ridesTotal) total = ridesTotal + "*X";
                        // A contract with zero rides left is greyed even if its date is still
                        // valid.
                        if(ridesLeft == 0) {
                            before = "<font color=\'#4B4B4B\'>";
                            after = "</font>";
                            iconAl = 140;
                        }

                        Drawable icon = type_normal.mutate();
                        icon.setAlpha(iconAl);
                        builder.append(" ");
                        builder.setSpan(new ImageSpan(icon,
                                        ImageSpan.ALIGN_BASELINE),
                                builder.length() - 1, builder.length(), 0);
                        builder.append(" ");
                        builder.append(Html.fromHtml(before + "<b>" + ridesLeft + "</b> / " + total + " valid until " + calypso.getContracts().getDates().get(cA)
                                + after + "<br />"));

                    } catch (IndexOutOfBoundsException e) {}
                }

        }

        // Time contracts are listed as start - end, and each is greyed once its end date is past;
        // the check runs only when the start date is non-null, yet it parses the end date.
        if(calypso.getContractsMonthly().getStartDates() != null) {

            String multipleMoC = "";
            if(calypso.getContractsMonthly().getStartDates().size()>1) multipleMoC="s";
            if(calypso.getContractsMonthly().getStartDates().size()>0) {
                builder.append(Html.fromHtml("<br /><font color=\'#9f9f9f\'>" + calypso.getContractsMonthly().getStartDates().size() + " time contract" + multipleMoC + ":</font><br />"));
            }

                for (int cA = 0; cA < calypso.getContractsMonthly().getStartDates().size(); cA++) {

                    Drawable hourglass_icon = MrVector.inflate(getResources(), R.drawable.icon_hourglass);
                    // Bounds start at hglB rather than 0, so the hourglass is drawn inset, with
                    // its size reduced by that offset on each axis.
                    hourglass_icon.setBounds(hglB, hglB , maxSpace, maxSpace);

                    int iconAl = 255;

                    String before = "", after = "";

                    if (calypso.getContractsMonthly().getStartDates().get(cA) != null) {
                        try {

                            if (formatter.parse(calypso.getContractsMonthly().getEndDates().get(cA)).before(nowDate)) {
                                before = "<font color=\'#4B4B4B\'>";
                                after = "</font>";
                                iconAl = 140;
                            }


                        } catch (ParseException e) {
                        }
                    }

                    try {

                        Drawable icon = hourglass_icon.mutate();
                        icon.setAlpha(iconAl);
                        builder.append(" ");
                        builder.setSpan(new ImageSpan(icon,
                                        ImageSpan.ALIGN_BASELINE),
                                builder.length() - 1, builder.length(), 0);
                        builder.append(" ");
                        builder.append(Html.fromHtml(before + calypso.getContractsMonthly().getStartDates().get(cA) + " - <b>" + calypso.getContractsMonthly().getEndDates().get(cA)
                                + "</b>" + after + "<br />"));

                    } catch (IndexOutOfBoundsException e) {}
                }
        }

        // Event log rows start greyed at alpha 140 and become bold at full alpha when hoursAgo
        // reports less than 2 hours.
        if(calypso.getEventLog().getDates() != null && calypso.getEventLog().getDates().size() > 0) {

            builder.append(Html.fromHtml("<br /><font color=\'#9f9f9f\'>Most recent rides:</font><br />"));

            for (int cA = 0; cA < calypso.getEventLog().getDates().size(); cA++) {

                String freshOpen = "", freshClose = "", before = "<font color=\'#4B4B4B\'>", after = "</font>";
                int iconAl = 140;

                Drawable trolley_icon = MrVector.inflate(getResources(), R.drawable.icon_trolley);
                trolley_icon.setBounds(0, 0, maxSpace, maxSpace);

                Drawable bus_icon = MrVector.inflate(getResources(), R.drawable.icon_bus);
                bus_icon.setBounds(0, 0, maxSpace, maxSpace);

                Drawable tram_icon = MrVector.inflate(getResources(), R.drawable.icon_tram);
                tram_icon.setBounds(0, 0, maxSpace, maxSpace);

                Drawable clock_icon = MrVector.inflate(getResources(), R.drawable.icon_clock_2);
                clock_icon.setBounds(0, 0, maxSpaceClock, maxSpaceClock);


                try {

                    if (hoursAgo(calypso.getEventLog().getDates().get(cA) + " " + calypso.getEventLog().getTimes().get(cA)) < 2) {
                        freshOpen = "<b>";
                        freshClose = "</b>";
                        before = "";
                        after = "";
                        iconAl = 255;
                    }

                    ImageSpan ims = null;
                    // Route type "10" maps to the bus icon, "20" to tram and "30" to trolley; any
                    // other value prints "Route #" before the route number instead of an icon.
                    if ("10".equals(calypso.getEventLog().getRouteTypes().get(cA))) {
                        Drawable icon = bus_icon.mutate();
                        icon.setAlpha(iconAl);
                        ims = new ImageSpan(icon,
                                ImageSpan.ALIGN_BASELINE);
                    } else if ("20".equals(calypso.getEventLog().getRouteTypes().get(cA))) {
                        Drawable icon = tram_icon.mutate();
                        icon.setAlpha(iconAl);
                        ims = new ImageSpan(icon,
                                ImageSpan.ALIGN_BASELINE);
                    } else if ("30".equals(calypso.getEventLog().getRouteTypes().get(cA))) {
                        Drawable icon = trolley_icon.mutate();
                        icon.setAlpha(iconAl);
                        ims = new ImageSpan(icon,
                                ImageSpan.ALIGN_BASELINE);
                    }

                    // The clock icon is always added first, aligned to the bottom of the line,
                    // then the time and date, then the transport icon or text, then the route.
                    Drawable icon = clock_icon.mutate();
                    icon.setAlpha(iconAl);
                    builder.append(" ");
                    builder.setSpan(new ImageSpan(icon,
                            ImageSpan.ALIGN_BOTTOM),
                            builder.length() - 1, builder.length(), 0);

                    builder.append(Html.fromHtml(
                            before +
                                    freshOpen + calypso.getEventLog().getTimes().get(cA) + freshClose +
                                    " " + freshOpen + calypso.getEventLog().getDates().get(cA) + freshClose + " " + after));

                    if (ims != null) {
                        builder.append(" ");
                        builder.setSpan(ims, builder.length() - 1, builder.length(), 0);
                        builder.append(" ");
                    } else {
                        builder.append(Html.fromHtml(before + "Route #" + after));
                    }

                    builder.append(Html.fromHtml(before + calypso.getEventLog().getRoutes().get(cA) + after + "<br />"));


                } catch (IndexOutOfBoundsException e) {

                }

            }
        }

        // builder already refers to store_text, so this assignment changes nothing and only makes
        // plain what the view now shows.
        store_text = builder;
        t.setText(builder);
    }

    /**
     * Returns whole hours between the given "dd/MM/yyyy HH:mm" time and now, truncated by integer
     * division: an event 119 minutes ago gives 1. A time in the future gives a negative value, and
     * text that fails to parse leaves the calendar at the current time, giving 0.
     */
    public static int hoursAgo(String datetime) {
        Calendar date = Calendar.getInstance();
        try {
            date.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).parse(datetime));
        } catch (ParseException e) {}
        Calendar now = Calendar.getInstance();

        long differenceInHours = ((((now.getTimeInMillis() - date.getTimeInMillis())/1000)/60)/60);

        return (int)differenceInHours;

    }

    /**
     * Reads an NfcB card through IsoDep in the background. It uses the activity's navigo and
     * calypsoStructured fields, which resolveIntent sets just before execute. The returned message
     * is not shown; onPostExecute decides only from calypsoStructured.isReady().
     */
    private class NfcReaderTask extends AsyncTask<Tag, Void, String> {
        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];

            IsoDep iso = IsoDep.get(tag);

            try {
                // IOException, IllegalStateException and any other RuntimeException are turned
                // into message strings, so no exception leaves the background thread.
                return readTag(iso);
            } catch(IOException e) {
                return "Could not read tag: " + e.getMessage();
            } catch(IllegalStateException e) {
                return "Weird one: " + e.getMessage();
            } catch(RuntimeException e) {
                return "Weird one: " + e.getMessage();
            }
        }

        private String readTag(IsoDep iso) throws IOException {
            String resultMsg = "";

            iso.connect();
            // The 5000 ms timeout is much longer than the 100 ms used on the NfcA path, allowing
            // for the longer exchanges of the Calypso reader.
            iso.setTimeout(5000);

            if(iso.isConnected()) {

                synchronized (this) {
                    // Card parsing runs here, off the main thread; onPostExecute shows the result.
                    Log.v(TAG, "Parsing Calypso card...");
                    // parseIsoDep must come before fillBasicInfo, which copies the parsed values
                    // into calypsoStructured; dump and the element loop only write to the log.
                    navigo.parseIsoDep(iso);
                    navigo.dump();
                    navigo.fillBasicInfo(calypsoStructured);
                    for (String elt : navigo.getElements()) {
                        Log.v(TAG, elt);
                    }

                }

            } else {
                return "Could not connect to card " + navigo.getId();
            }

            return resultMsg;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground; if parsing failed partway, isReady is
            // false and the user is asked to hold the card longer.
            if (calypsoStructured.isReady()) {
                toaster.show("Card read");
                showCalypsoData(calypsoStructured);
            } else {
                toaster.show("Failed to read. Hold it longer!");
            }
        }
    }
}
