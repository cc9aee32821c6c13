/*
 * Turns catalog text into a list of AccessoryRecord objects. load opens the URI as a UTF-8 stream
 * and passes the reader to parse. parse walks the lines once and collects key values for the
 * current block in local variables. It emits a record whenever a new block header appears or the
 * input ends. The helper methods convert raw values and fall back to a default instead of
 * throwing, so a malformed value only blanks that one field. Records come out in file order, in a
 * new mutable list owned by the caller.
 */
package app.catalog;

import app.locomotive2.AccessoryDecoderType;
import app.locomotive.AccessoryRecord;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses text files made of repeated "artikel" blocks, each followed by lines of the form
 * <code>.key = value</code> (id, name, typ, dectyp, stellung, schaltzeit, decoder, sid, mfxuid).
 *
 * Other keys are ignored; a block is only kept if it has an id.
 */
public class CatalogParser {

    /**
     * Both the stream and the reader are closed by try-with-resources, even when parse throws.
     * Failures converting the URI to a URL, and any I/O error, propagate to the caller.
     */
    public List<AccessoryRecord> load(URI catalogUri) throws Exception {
        try (InputStream in = catalogUri.toURL().openStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return parse(reader);
        }
    }

    /**
     * Lines before the first "artikel" header are ignored, because insideRecord starts false.
     * Within a block a repeated key overwrites the earlier value, so the last one wins.
     */
    public List<AccessoryRecord> parse(BufferedReader reader) throws Exception {
        List<AccessoryRecord> result = new ArrayList<>();

        String line;
        boolean insideRecord = false;

        Integer id = null;
        String name = null;
        String type = null;
        AccessoryDecoderType dectyp = AccessoryDecoderType.UNKNOWN;
        int stellung = 0;
        int schaltzeit = 0;
        String decoder = null;
        Integer sid = null;
        Integer mfxUid = null;

        while ((line = reader.readLine()) != null) {
            String trimmed = line.trim();

            if (trimmed.isEmpty()) {
                continue;
            }

            // The header must equal "artikel" exactly after trimming, so "Artikel" or "artikel 1"
            // is treated as an ordinary line and skipped. Flushing the previous block here, before
            // the reset, is what emits every block except the last.
            if ("artikel".equals(trimmed)) {
                // A block whose id was missing, or whose id failed to parse, is dropped silently.
                if (insideRecord && id != null) {
                    result.add(createRecord(id, name, type, dectyp, stellung, schaltzeit, decoder, sid, mfxUid));
                }
                // Every field is reset to its default so that values never leak from one block
                // into the next.
                insideRecord = true;
                id = null;
                name = null;
                type = null;
                dectyp = AccessoryDecoderType.UNKNOWN;
                stellung = 0;
                schaltzeit = 0;
                decoder = null;
                sid = null;
                mfxUid = null;
                continue;
            }

            // Only dot-prefixed lines inside a block carry data, and a dot line without '=' is
            // skipped just below.
            if (!insideRecord || !trimmed.startsWith(".")) {
                continue;
            }

            int eq = trimmed.indexOf('=');
            if (eq < 0) {
                continue;
            }

            // The key runs from after the dot to the first '=', and the value is everything after
            // it. For example, ".name = a=b" gives key "name" and value "a=b".
            String key = trimmed.substring(1, eq).trim();
            String value = trimmed.substring(eq + 1).trim();

            switch (key) {
                case "id":
                    // id, sid and mfxuid fall back to null on bad input, while stellung and
                    // schaltzeit fall back to 0.
                    id = parseIntOrDefault(value, null);
                    break;
                case "name":
                    name = trimToNull(value);
                    break;
                case "typ":
                    type = trimToNull(value);
                    break;
                case "dectyp":
                    dectyp = parseDecoderType(value);
                    break;
                case "stellung":
                    stellung = parseIntOrDefault(value, 0);
                    break;
                case "schaltzeit":
                    schaltzeit = parseIntOrDefault(value, 0);
                    break;
                case "decoder":
                    decoder = trimToNull(value);
                    break;
                case "sid":
                    sid = parseIntOrDefault(value, null);
                    break;
                case "mfxuid":
                    mfxUid = parseIntOrDefault(value, null);
                    break;
                default:
                    // other keys are ignored
                    break;
            }
        }

        // The final block has no following header, so it is flushed here under the same id rule.
        if (insideRecord && id != null) {
            result.add(createRecord(id, name, type, dectyp, stellung, schaltzeit, decoder, sid, mfxUid));
        }

        return result;
    }

    private AccessoryRecord createRecord(Integer id, String name, String type, AccessoryDecoderType dectyp,
                                         int stellung, int schaltzeit, String decoder,
                                         Integer sid, Integer mfxUid) {
        return new AccessoryRecord(id, name, type, dectyp, stellung, schaltzeit, decoder, sid, mfxUid);
    }

    private AccessoryDecoderType parseDecoderType(String value) {
        if (value == null) {
            return AccessoryDecoderType.UNKNOWN;
        }
        // Matching ignores case and surrounding spaces, so "MM2" and " Mot " both give MOTOROLA.
        switch (value.trim().toLowerCase()) {
            case "dcc":
                return AccessoryDecoderType.DCC;
            case "mm2":
            case "mot":
            case "motorola":
                return AccessoryDecoderType.MOTOROLA;
            case "mfx":
                return AccessoryDecoderType.MFX;
            default:
                return AccessoryDecoderType.UNKNOWN;
        }
    }

    /**
     * Accepts decimal numbers or 0x/0X hex; null, blank or unparsable input returns defaultValue.
     * Parsing as a long and then casting keeps only the low 32 bits: "0xFFFFFFFF" gives 4294967295
     * and becomes -1, and "4294967296" becomes 0. Input outside the 64-bit range throws and yields
     * the default.
     */
    private Integer parseIntOrDefault(String value, Integer defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return defaultValue;
        }
        try {
            // Support hexadecimal values like 0x1234
            if (trimmed.startsWith("0x") || trimmed.startsWith("0X")) {
                return (int) Long.parseUnsignedLong(trimmed.substring(2), 16);
            }
            return (int) Long.parseLong(trimmed);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns null for both null and blank input, so absent text fields are uniformly null.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
