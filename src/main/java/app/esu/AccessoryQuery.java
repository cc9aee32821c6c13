/*
 * Sends one queryObjects request over a shared Connection and turns each reply line into an
 * Accessory. A line must start with a numeric id followed by a space. name1 to name3 are read from
 * field["value"] forms, and addrext from a field[...] form that is split on commas. Lines that are
 * blank, have no space or start with a non-numeric id are skipped without error.
 */
package app.esu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AccessoryQuery {

    private final Connection connection;

    public AccessoryQuery(Connection connection) {
        this.connection = connection;
    }

    public List<Accessory> queryAccessories() throws IOException {

        // A response that is not ok aborts the whole query with an IOException, so no partial list
        // is ever returned.
        Response response = connection.send("queryObjects(11,name1,name2,name3,addrext)");

        if (!response.isOk()) {
            throw new IOException("ESU accessory query failed: " + response);
        }

        List<Accessory> accessories = new ArrayList<>();

        for (String line : response.getLines()) {

            String trimmed = line.trim();

            if (trimmed.isEmpty()) {
                continue;
            }

            // Limit 2 keeps everything after the first space in parts[1]. After trimming, a line
            // holding only an id has no space, yields one part and is skipped.
            String[] parts = trimmed.split(" ", 2);

            if (parts.length < 2) {
                continue;
            }

            int id;

            try {
                id = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                continue;
            }

            Accessory accessory = new Accessory(id);

            // The field scans run over the whole trimmed line, id included. A field that is not
            // found leaves its setter uncalled, so that name keeps whatever Accessory starts with.
            applyField(trimmed, "name1", accessory::setName1);
            applyField(trimmed, "name2", accessory::setName2);
            applyField(trimmed, "name3", accessory::setName3);

            String addrext = findBracketedValue(trimmed, "addrext");

            if (addrext != null) {
                // Example: addrext[1000,1001] adds two extensions, "1000" and "1001". The values
                // are added as raw strings without trimming.
                for (String value : addrext.split(",")) {
                    accessory.addAddressExtension(value);
                }
            }

            accessories.add(accessory);
        }

        return accessories;
    }

    private void applyField(
        String line,
        String field,
        Consumer<String> setter
    ) {

        String value = findQuotedValue(line, field);

        if (value != null) {
            setter.accept(value);
        }
    }

    private String findQuotedValue(String line, String field) {

        // The value starts right after field[" and ends at the first "] after that point. Example:
        // name1["Signal 1"] yields Signal 1.
        String marker = field + "[\"";

        int start = line.indexOf(marker);

        if (start < 0) {
            return null;
        }

        start += marker.length();

        int end = line.indexOf("\"]", start);

        if (end < 0) {
            return null;
        }

        return line.substring(start, end);
    }

    private String findBracketedValue(String line, String field) {

        String marker = field + "[";

        int start = line.indexOf(marker);

        if (start < 0) {
            return null;
        }

        start += marker.length();

        // The value ends at the first ] after the opening bracket. Example: addrext[5,6] yields
        // 5,6.
        int end = line.indexOf("]", start);

        if (end < 0) {
            return null;
        }

        return line.substring(start, end);
    }

}
