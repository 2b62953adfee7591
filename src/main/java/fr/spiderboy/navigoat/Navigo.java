/*
 * Loads a file layout and a station table from two XML parsers, then reads a Calypso card over
 * IsoDep. It selects each listed file by path and stores its records as byte arrays. Fields are
 * unpacked on demand by bit offset, so decoding only means something after parseIsoDep; before it,
 * or for a file that failed, value gives 0. fillBasicInfo turns the Environment, Contracts,
 * Counters and EventLog records into the display model, and getElements prints every field as
 * text. The file list and its records are the state shared by all of these, and each parseIsoDep
 * replaces that state.
 */
package fr.spiderboy.navigoat;

import android.nfc.tech.IsoDep;
import android.util.Log;

import com.belvilix.etalons.HexHelp;
import com.belvilix.etalons.calypso.BasicCalypsoInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads the files of a Calypso card by APDU, as card_struct.xml describes them, and fills a
 * BasicCalypsoInfo from their records.
 */
public class Navigo {

    private static final String TAG = "Navigo";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Status words are the last two answer bytes read as one big-endian number, as status() builds
     * them. 90 00 means success.
     */
    private static final int OK = 0x9000;
    /**
     * After a read-record command, 6A 83 means there is no record at that number. The read loop
     * takes it as the normal end of a file.
     */
    private static final int RECORD_NOT_FOUND = 0x6A83;
    /**
     * ContractKind values that fillBasicInfo sorts into ride-count and time contracts. Any other
     * kind is skipped.
     */
    private static final long RIDE_CONTRACT = 1;
    private static final long TIME_CONTRACT = 2;

    private final byte[] id;
    private final List<CardFile> files = new ArrayList<CardFile>();
    /**
     * Maps station code to name. text() falls back to the number for an unknown code, as the tests
     * show with EventLocation 9.
     */
    private final Map<Long, String> stations = new HashMap<Long, String>();

    public Navigo(byte[] id, XmlPullParser cardStruct, XmlPullParser stationList)
            throws XmlPullParserException, IOException {
        this.id = id;
        // Walks the whole document and acts only on start tags. A field joins the last file tag
        // seen, so each field must follow its file. A field before any file makes files.get(-1)
        // throw.
        for (int e = cardStruct.getEventType(); e != XmlPullParser.END_DOCUMENT; e = cardStruct.next()) {
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            if ("file".equals(cardStruct.getName())) {
                files.add(new CardFile(cardStruct.getAttributeValue(null, "name"),
                        cardStruct.getAttributeValue(null, "path")));
            } else if ("field".equals(cardStruct.getName())) {
                // Field order in the XML is the bit layout: value() places each field right after
                // the ones before it in the same file.
                files.get(files.size() - 1).fields.add(new Field(cardStruct.getAttributeValue(null, "name"),
                        Integer.parseInt(cardStruct.getAttributeValue(null, "bits")),
                        cardStruct.getAttributeValue(null, "kind")));
            }
        }
        // A missing or non-numeric code attribute makes Long.parseLong throw
        // NumberFormatException, which ends the constructor.
        for (int e = stationList.getEventType(); e != XmlPullParser.END_DOCUMENT; e = stationList.next()) {
            if (e == XmlPullParser.START_TAG && "station".equals(stationList.getName())) {
                stations.put(Long.parseLong(stationList.getAttributeValue(null, "code")),
                        stationList.getAttributeValue(null, "name"));
            }
        }
    }

    /**
     * Selects each file by its path and reads its records until the card answers 6A 83. A file
     * that is refused or that fails to read is logged and left unread.
     */
    public void parseIsoDep(IsoDep isodep) {
        for (CardFile file : files) {
            // Clears what an earlier read left behind. read becomes true again only when this pass
            // reaches 6A 83.
            file.records.clear();
            file.read = false;
            try {
                // SELECT FILE command: CLA 00, INS A4, P1 08 (select by path from the master
                // file), P2 00, Lc, then the path bytes. CLA and P2 stay 0 from new byte[], and no
                // Le is sent. A 2-byte path gives the 7 bytes 00 A4 08 00 02 followed by the path.
                byte[] select = new byte[5 + file.path.length];
                select[1] = (byte) 0xA4;
                select[2] = 0x08;
                select[4] = (byte) file.path.length;
                System.arraycopy(file.path, 0, select, 5, file.path.length);
                byte[] answer = isodep.transceive(select);
                if (status(answer) != OK) {
                    Log.w(TAG, "Select of " + file.name + " refused: " + HexHelp.getHexString(answer, answer.length));
                    continue;
                }
                // READ RECORD with P2 04 reads record number P1 of the selected file and asks for
                // 0x1D = 29 bytes. Records 1 to 255 are tried. If all 255 answer 90 00, the loop
                // ends without setting read.
                for (int record = 1; record <= 0xFF; record++) {
                    answer = isodep.transceive(new byte[]{0x00, (byte) 0xB2, (byte) record, 0x04, 0x1D});
                    if (status(answer) == RECORD_NOT_FOUND) {
                        file.read = true;
                        break;
                    }
                    /**
                     * Any other status stops this file. The catch below empties its records, so a
                     * file ends up either whole or empty.
                     */
                    if (status(answer) != OK) {
                        throw new IOException("record " + record + " answered " + HexHelp.getHexString(answer, answer.length));
                    }
                    /**
                     * Drops the two status bytes. The record keeps whatever length the card sent
                     * back.
                     */
                    byte[] data = new byte[answer.length - 2];
                    System.arraycopy(answer, 0, data, 0, data.length);
                    file.records.add(data);
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not read " + file.name + ": " + e.getMessage());
                file.records.clear();
            }
        }
    }

    /**
     * Logs each record at debug level, one raw-hex line per record.
     */
    public void dump() {
        for (CardFile file : files) {
            for (byte[] record : file.records) {
                Log.d(TAG, file.name + ": " + HexHelp.getHexString(record, record.length));
            }
        }
    }

    /**
     * Each decoded field as "file record: field = value".
     */
    public List<String> getElements() {
        // Lists file by file, then record by record, then field by field, in card_struct order. A
        // file with no records adds nothing. Each value is rendered by its field's kind, so a date
        // field of 0 prints as 01/01/1997.
        List<String> elements = new ArrayList<String>();
        for (CardFile file : files) {
            for (int r = 0; r < file.records.size(); r++) {
                for (Field field : file.fields) {
                    elements.add(file.name + " " + (r + 1) + ": " + field.name + " = "
                            + text(field.kind, value(file.name, r, field.name)));
                }
            }
        }
        return elements;
    }

    public String getId() {
        return HexHelp.getHexString(id, id.length);
    }

    public void fillBasicInfo(BasicCalypsoInfo info) {
        // Signum 1 reads the id bytes as one unsigned big-endian number. For example, 1A 2B 3C 4D
        // gives 439041101, and a first byte of 0x80 or more still gives a positive number.
        info.setCardUID(new BigInteger(1, id).toString());
        // An EnvEndDate of 0 leaves the date null. That includes an Environment file with no
        // record, which the display takes as a blank card.
        long end = value("Environment", 0, "EnvEndDate");
        info.setValidityDate(end == 0 ? null : date(end));

        // Contract r is paired with counter r by index, so a missing Counters record gives 0 rides
        // left. A layout without a Contracts or EventLog file makes file() throw here.
        for (int r = 0; r < file("Contracts").records.size(); r++) {
            long kind = value("Contracts", r, "ContractKind");
            if (kind == RIDE_CONTRACT) {
                info.getContracts().getDates().add(date(value("Contracts", r, "ContractEndDate")));
                info.getContracts().getRides().add(String.valueOf(value("Contracts", r, "ContractJourneys")));
                info.getContracts().getRidesLeft().add(String.valueOf(value("Counters", r, "CounterJourneysLeft")));
            } else if (kind == TIME_CONTRACT) {
                info.getContractsMonthly().getStartDates().add(date(value("Contracts", r, "ContractStartDate")));
                info.getContractsMonthly().getEndDates().add(date(value("Contracts", r, "ContractEndDate")));
            }
        }

        // Records whose EventDate is 0 are skipped as empty slots. The four event lists get one
        // entry each per kept record, so they stay the same length.
        for (int r = 0; r < file("EventLog").records.size(); r++) {
            if (value("EventLog", r, "EventDate") == 0) {
                continue;
            }
            info.getEventLog().getDates().add(date(value("EventLog", r, "EventDate")));
            info.getEventLog().getTimes().add(text("time", value("EventLog", r, "EventTime")));
            info.getEventLog().getRouteTypes().add(String.valueOf(value("EventLog", r, "EventRouteType")));
            info.getEventLog().getRoutes().add(String.valueOf(value("EventLog", r, "EventRoute")));
        }

        // Ready only if every file reached 6A 83. A refused select or a read error leaves it
        // false; with no files at all it stays true.
        boolean ready = true;
        for (CardFile file : files) {
            ready &= file.read;
        }
        info.setReady(ready);
    }

    private CardFile file(String name) {
        for (CardFile file : files) {
            if (file.name.equals(name)) {
                return file;
            }
        }
        throw new IllegalArgumentException("No file " + name + " in card_struct");
    }

    /**
     * The value of a field in the given record, its bits taken after those of the fields before
     * it; 0 when the card holds no such record.
     */
    private long value(String fileName, int record, String fieldName) {
        // file() throws for a name that is not in the layout. That check runs before the record
        // check, so it applies even when the file has no records.
        CardFile file = file(fileName);
        if (record >= file.records.size()) {
            return 0;
        }
        byte[] data = file.records.get(record);
        // bit counts from the high bit of byte 0. The width of each earlier field is added in
        // turn.
        int bit = 0;
        for (Field field : file.fields) {
            if (field.name.equals(fieldName)) {
                long value = 0;
                for (int b = bit; b < bit + field.bits; b++) {
                    // Takes bit b from byte b/8, counting from that byte's high bit, and shifts it
                    // into value. Bits past the end of a short record read as 0. For example, a
                    // 5-bit field at bit 6 takes the low two bits of byte 0, then the top three
                    // bits of byte 1. A field wider than 64 bits keeps only its last 64.
                    int set = b / 8 < data.length ? (data[b / 8] >> (7 - b % 8)) & 1 : 0;
                    value = (value << 1) | set;
                }
                return value;
            }
            bit += field.bits;
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + fileName);
    }

    private String text(String kind, long value) {
        if ("date".equals(kind)) {
            return date(value);
        } else if ("time".equals(kind)) {
            // Minutes since midnight: for example, 495 gives 08:15.
            return String.format(Locale.ENGLISH, "%02d:%02d", value / 60, value % 60);
        } else if ("station".equals(kind) && stations.containsKey(value)) {
            return stations.get(value);
        }
        return String.valueOf(value);
    }

    /**
     * Days counted from 1 January 1997: day 0 is 01/01/1997 and day 31 is 01/02/1997. Using UTC on
     * both the calendar and the formatter keeps the device's time zone from moving the day.
     */
    private static String date(long days) {
        Calendar calendar = Calendar.getInstance(UTC, Locale.ENGLISH);
        // clear() drops the current time of day, so adding days always starts from midnight.
        calendar.clear();
        calendar.set(1997, Calendar.JANUARY, 1);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        format.setTimeZone(UTC);
        return format.format(calendar.getTime());
    }

    private static int status(byte[] answer) {
        // Answers shorter than two bytes give 0, which matches neither OK nor 6A 83, so they count
        // as failures.
        return answer.length < 2 ? 0 : ((answer[answer.length - 2] & 0xff) << 8) | (answer[answer.length - 1] & 0xff);
    }

    /**
     * One card file: its path, its field layout in bit order, the records of the last read, and
     * whether that read ended at 6A 83.
     */
    private static class CardFile {
        final String name;
        final byte[] path;
        final List<Field> fields = new ArrayList<Field>();
        final List<byte[]> records = new ArrayList<byte[]>();
        boolean read;

        CardFile(String name, String path) {
            this.name = name;
            // Two hex characters per byte, so "2001" gives 20 01. An odd last character is
            // ignored.
            this.path = new byte[path.length() / 2];
            for (int i = 0; i < this.path.length; i++) {
                this.path[i] = (byte) Integer.parseInt(path.substring(2 * i, 2 * i + 2), 16);
            }
        }
    }

    /**
     * bits is the field's width in the record. kind picks its text form: date, time, station, or a
     * plain number for anything else.
     */
    private static class Field {
        final String name;
        final int bits;
        final String kind;

        Field(String name, int bits, String kind) {
            this.name = name;
            this.bits = bits;
            this.kind = kind;
        }
    }
}
