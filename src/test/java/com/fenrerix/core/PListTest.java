/*
 * Parses property lists in three forms. The first is an XML file carrying the usual Apple DOCTYPE,
 * with a progress listener. The second is a binary form given as a stream. The third is an XML
 * stream holding malformed UTF-8. Each is checked against the Java values that parse returns.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PListTest {

    /**
     * The library covers every value type: string, integer, real, date, true, false, data, and
     * arrays nested in dicts, including an empty array.
     */
    private static final String XML = """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple Computer//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0">
            <dict>
                <key>Tracks</key>
                <dict>
                    <key>42</key>
                    <dict><key>Name</key><string>Zoë 😀</string><key>Size</key><integer>123</integer>
                    <key>Rating</key><real>0.5</real><key>Added</key><date>2020-01-02T03:04:05Z</date>
                    <key>Loved</key><true/><key>Art</key><data>AAE=</data></dict>
                </dict>
                <key>Playlists</key>
                <array><string>a</string><array/><false/></array>
            </dict>
            </plist>
            """;

    /** {name: "Zoë 😀", n: 3, list: [1.5, true], when: 2020-01-02T03:04:05Z} in binary form. */
    private static final String BINARY = "62706c6973743030d4010203040508090a546c697374516e546e616d65547768656ea20607233ff8"
            + "00000000000009100366005a006f00eb0020d83dde003341c1deca92800000081116181d22252e2f313e0000000000000101"
            + "000000000000000b00000000000000000000000000000047";

    @Test
    void parsesXmlWithTheStandardDoctype(@TempDir final Path dir) throws Exception {
        final Path file = dir.resolve("library.xml");
        Files.writeString(file, XML);
        final float[] progress = new float[1];
        // The listener is called with progress fractions as the file is read. The last value must
        // be 1.
        final PList<Map<String, Object>> plist = new PList<>(file, p -> progress[0] = p);
        final Map<String, Object> root = (Map<String, Object>) plist.parse();
        assertSame(root, plist.getRoot());
        final Map<String, Object> track = (Map<String, Object>) ((Map<String, Object>) root.get("Tracks")).get("42");
        assertEquals("Zoë 😀", track.get("Name"));
        // An integer comes back as a Long and a real as a Double.
        assertEquals(123L, track.get("Size"));
        assertEquals(0.5, track.get("Rating"));
        // The date is read as UTC. 2020-01-01T00:00:00Z is 1577836800 seconds; adding one day
        // (86400), three hours (10800) and 245 seconds gives 1577934245, which is 1577934245000
        // ms.
        assertEquals(1577934245000L, ((Date) track.get("Added")).getTime());
        assertEquals(Boolean.TRUE, track.get("Loved"));
        // Data is kept as its Base64 text rather than as bytes.
        assertEquals("AAE=", track.get("Art"));
        // Arrays become lists, the empty array becomes an empty list, and false becomes
        // Boolean.FALSE.
        assertEquals(List.of("a", List.of(), false), root.get("Playlists"));
        assertEquals(1f, progress[0], 1e-6);
    }

    @Test
    void parsesBinaryThroughPlutil() throws Exception {
        // The binary form must produce the same Java types as XML: Long, Double and Boolean in
        // lists, and Date.
        final PList<Map<String, Object>> plist = new PList<>(new ByteArrayInputStream(HexFormat.of().parseHex(BINARY)));
        final Map<String, Object> root = (Map<String, Object>) plist.parse();
        assertEquals("Zoë 😀", root.get("name"));
        assertEquals(3L, root.get("n"));
        assertEquals(List.of(1.5, true), root.get("list"));
        assertEquals(1577934245000L, ((Date) root.get("when")).getTime());
    }

    @Test
    void badBytesAreDroppedAndOthersKept() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist><string>a".getBytes(StandardCharsets.UTF_8));
        // a stray continuation byte, a 2-byte lead without continuation, an overlong U+FFFF
        bytes.write(new byte[] {(byte) 0x80, (byte) 0xc3, 'b', (byte) 0xf0, (byte) 0x8f, (byte) 0xbf, (byte) 0xbf});
        bytes.write("é😀€</string></plist>".getBytes(StandardCharsets.UTF_8));
        // Each bad sequence is dropped on its own. The lead byte 0xc3 goes, but the 'b' after it
        // stays, and the multi-byte characters after the damage still decode.
        assertEquals("abé😀€", new PList<String>(new ByteArrayInputStream(bytes.toByteArray())).parse());
    }
}
