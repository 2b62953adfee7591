package nfc;

import android.nfc.Tag;
import android.os.Bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a card held to the phone: a card image of stubs/cards, whose bytes it hands out
 * the way the card answers the radio. An image has an "id" line, then either a page a line (a
 * MIFARE Ultralight ticket) or a file path and a record a line (a Calypso card).
 */
public class Card {

    /** The card now in the radio's field. */
    static Card present;

    private final byte[] id;
    private final List<byte[]> pages = new ArrayList<byte[]>();
    private final Map<String, List<byte[]>> files = new LinkedHashMap<String, List<byte[]>>();
    private List<byte[]> selected;

    public Card(String image) throws IOException {
        byte[] cardId = null;
        for (String line : Files.readAllLines(Paths.get(image))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("id")) {
                cardId = bytes(words[1]);
            } else if (words.length == 1) {
                pages.add(bytes(words[0]));
            } else {
                files.computeIfAbsent(words[0], path -> new ArrayList<byte[]>()).add(bytes(words[1]));
            }
        }
        id = cardId;
    }

    /** Puts the card in the field and makes the tag the radio finds: NfcB and IsoDep for a Calypso
     *  card, else the given techs (NfcA and MifareUltralight when none are given). */
    public Tag tag(int... techs) {
        present = this;
        if (techs.length == 0) {
            techs = files.isEmpty() ? new int[]{1, 9} : new int[]{2, 3};
        }
        Bundle[] extras = new Bundle[techs.length];
        for (int i = 0; i < techs.length; i++) {
            extras[i] = new Bundle();
            extras[i].putShort("sak", (short) 0);
            extras[i].putByteArray("atqa", new byte[]{0x44, 0x00});
        }
        return Tag.createMockTag(id, techs, extras, 1);
    }

    /** Ultralight READ: the four pages from the given one on, or a lost tag past the image's end. */
    byte[] read(int page) throws IOException {
        // A real Ultralight wraps to page 0 past its last page; this stub throws instead.
        if (page + 4 > pages.size()) {
            throw new IOException("Tag was lost.");
        }
        byte[] data = new byte[16];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(pages.get(page + i), 0, data, i * 4, 4);
        }
        return data;
    }

    /** Calypso APDUs: SELECT FILE by path, READ RECORD of the selected file; 6D 00 to others. */
    byte[] answer(byte[] apdu) {
        if (apdu[1] == (byte) 0xA4) {
            StringBuilder path = new StringBuilder();
            for (int i = 5; i < 5 + apdu[4]; i++) {
                path.append(String.format("%02X", apdu[i]));
            }
            selected = files.get(path.toString());
            return selected == null ? new byte[]{0x6A, (byte) 0x82} : new byte[]{(byte) 0x90, 0x00};
        }
        // P2 is ignored, unlike on a card, where it sets the record mode and may name a file by
        // SFI.
        if (apdu[1] == (byte) 0xB2 && selected != null) {
            int record = apdu[2] & 0xff;
            if (record < 1 || record > selected.size()) {
                return new byte[]{0x6A, (byte) 0x83};
            }
            byte[] data = selected.get(record - 1);
            byte[] answer = new byte[data.length + 2];
            System.arraycopy(data, 0, answer, 0, data.length);
            answer[data.length] = (byte) 0x90;
            return answer;
        }
        return new byte[]{0x6D, 0x00};
    }

    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
