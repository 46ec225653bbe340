/*
 * Feeds hand-built byte arrays to the DG11, map file and TLV parsers and checks what they read
 * back. The DG11 test builds its TLV with a one-byte length and checks the three holder names. The
 * map file test traces how one parser's entries change across successive appends and removals. The
 * FCP test checks that the file length is found only under the FCP tag.
 */
package kz.fentabex.iola.pcsc.parsers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The DG11, map file and FCP parsers.
 */
class ParsersTest {

    /**
     * The four bytes a map file starts with; a parser made from null gives exactly these.
     */
    private static final byte[] HEADER = {0x01, 0x00, 0x00, 0x10};

    @Test
    void dg11GivesTheHolderNames() throws Exception {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        fields.write(new byte[]{0x5C, 0x05, 0x5F, 0x0E, 0x5F, 0x2B, (byte) 0xA0});
        field(fields, 0x0E, "ИВАНОВ");
        // Both of these fields carry tag 0x0F. The assertions show the first one is read as the
        // second name and the next as the first name, so their order matters.
        field(fields, 0x0F, "СЕРГЕЕВИЧ");
        field(fields, 0x0F, "ИВАН");
        byte[] body = fields.toByteArray();
        // The one-byte length works only while the body stays under 128 bytes. Here it is 7 +
        // (3+12) + (3+18) + (3+8) = 54, the Cyrillic letters taking two UTF-8 bytes each.
        byte[] tlv = new byte[body.length + 2];
        tlv[0] = 0x6B;
        tlv[1] = (byte) body.length;
        System.arraycopy(body, 0, tlv, 2, body.length);

        DG11Parser parser = new DG11Parser(tlv);
        assertEquals("ИВАНОВ", parser.getLastname());
        assertEquals("СЕРГЕЕВИЧ", parser.getSecondname());
        assertEquals("ИВАН", parser.getFirstname());

        tlv[0] = 0x6C;
        // With any other outer tag the parser gives an empty string, not null.
        assertEquals("", new DG11Parser(tlv).getLastname());
    }

    private static void field(ByteArrayOutputStream out, int tag, String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The value's length is written as one byte, so a value over 255 bytes would be cut.
        out.write(new byte[]{0x5F, (byte) tag, (byte) bytes.length});
        out.write(bytes);
    }

    @Test
    void mapFileReadsAppendsAndRemovesAliases() throws Exception {
        // After the header, each entry is an id byte, the alias bytes and a zero byte. So 01 'a'
        // 'b' 00 gives 1 to "ab" and 02 'c' 00 gives 2 to "c", making the last id 2 and the next
        // one 3.
        byte[] map = {0x01, 0x00, 0x00, 0x10, 0x01, 'a', 'b', 0x00, 0x02, 'c', 0x00};
        MapFileParser parser = new MapFileParser(map);
        assertEquals(Map.of((byte) 1, "ab", (byte) 2, "c"), parser.getMapFile());
        assertEquals(Map.of("ab", (byte) 1, "c", (byte) 2), parser.getRevMapFile());
        assertEquals(2, parser.getLastId());
        assertEquals(3, parser.getNewId());

        byte[] appended = parser.updateData("de", false);
        assertEquals(Map.of((byte) 1, "ab", (byte) 2, "c", (byte) 3, "de"), new MapFileParser(appended).getMapFile());
        // The same parser appends after its own last entry and keeps it when removing another.
        byte[] twice = parser.updateData("f", false);
        assertEquals(Map.of((byte) 1, "ab", (byte) 2, "c", (byte) 3, "de", (byte) 4, "f"), new MapFileParser(twice).getMapFile());
        assertEquals(Map.of((byte) 1, "ab", (byte) 3, "de", (byte) 4, "f"), new MapFileParser(parser.updateData("c", true)).getMapFile());

        // Removing an alias leaves the other ids as they are: "c" and "de" keep 2 and 3, with no
        // renumbering.
        byte[] removed = new MapFileParser(appended).updateData("ab", true);
        assertEquals(Map.of((byte) 2, "c", (byte) 3, "de"), new MapFileParser(removed).getMapFile());

        MapFileParser empty = new MapFileParser(null);
        assertArrayEquals(HEADER, empty.getMapData());
        // With no entries the first id handed out is 1.
        assertEquals(1, empty.getNewId());
    }

    @Test
    void tlvGivesTheFileLengthOfAnFcp() {
        // The FCP tag 62 holds tag 80 with two length bytes, 01 23, read big-endian as 291.
        assertEquals(0x0123, new TLVParser(new byte[]{0x62, 0x04, (byte) 0x80, 0x02, 0x01, 0x23}).getFileLen());
        // The same bytes under tag 6F are not an FCP, so the length is -1.
        assertEquals(-1, new TLVParser(new byte[]{0x6F, 0x04, (byte) 0x80, 0x02, 0x01, 0x23}).getFileLen());
    }
}
