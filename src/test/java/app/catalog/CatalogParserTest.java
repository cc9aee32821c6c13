/*
 * Checks that CatalogParser turns each artikel block of an accessory file into an AccessoryRecord
 * with uid, name, decoder type and position.
 */
package app.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.locomotive.AccessoryRecord;
import app.locomotive2.AccessoryDecoderType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogParserTest {

    @Test
    void readsArtikelBlocksFromAnAccessoryFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("magnetartikel.cs2");
        // The blocks cover a hex id with mm2 and stellung 1, a block without id that is dropped,
        // and a decimal id. The decimal block also has a name with spaces around the first = and
        // another = in its value, and a schaltzeit that is not a number but does not drop the
        // block.
        Files.writeString(file, String.join("\n",
                "[magnetartikel]",
                "version",
                " .minor=1",
                "artikel",
                " .id=0x3000",
                " .name=W1",
                " .typ=rechts",
                " .dectyp=mm2",
                " .stellung=1",
                "artikel",
                " .name=no id, dropped",
                "artikel",
                " .id=14337",
                " .name = S=1",
                " .dectyp=DCC",
                " .schaltzeit=abc"));

        List<AccessoryRecord> records = new CatalogParser().load(file.toUri());

        assertEquals(2, records.size());
        assertEquals(0x3000, records.get(0).getUid());
        assertEquals("W1", records.get(0).getName());
        // The decoder type mm2 maps to MOTOROLA.
        assertEquals(AccessoryDecoderType.MOTOROLA, records.get(0).getProtocol());
        assertEquals(1, records.get(0).getPosition());
        assertEquals(14337, records.get(1).getUid());
        // Only the first = splits key from value, and both sides are trimmed, so " .name = S=1"
        // gives S=1. A block without stellung gets position 0.
        assertEquals("S=1", records.get(1).getName());
        assertEquals(AccessoryDecoderType.DCC, records.get(1).getProtocol());
        assertEquals(0, records.get(1).getPosition());
    }
}
