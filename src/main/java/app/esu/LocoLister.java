/*
 * Sends one queryObjects command for object 10 and turns each reply line that starts with a number
 * into a LocoInfo, using one regular expression per field. A reply with a nonzero END code becomes
 * an IOException that carries the whole reply text.
 */
package app.esu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lists the station's locomotives (object 10), one LocoInfo per reply line. */
public class LocoLister {

    /**
     * The object id is the leading number, and it must be followed by whitespace.
     */
    private static final Pattern ID = Pattern.compile("^(\\d+)\\s");
    private static final Pattern ADDRESS = Pattern.compile("addr\\[(\\d+)\\]");
    /**
     * The non-greedy match ends the name at the first quote that is followed by "]".
     */
    private static final Pattern NAME = Pattern.compile("name\\[\"(.*?)\"\\]");
    private static final Pattern PROTOCOL = Pattern.compile("protocol\\[(\\w+)\\]");

    private final Connection connection;

    public LocoLister(Connection connection) {
        this.connection = connection;
    }

    public List<LocoInfo> queryLocomotives() throws IOException {
        Response response = connection.send("queryObjects(10, addr, name, protocol)");
        if (!response.isOk()) {
            throw new IOException("ESU locomotive query failed: " + response);
        }
        List<LocoInfo> result = new ArrayList<>();
        for (String line : response.getLines()) {
            // Lines without a leading id are skipped. For example, the line: 1000 addr[3] name["BR
            // 01"] protocol[DCC] gives id 1000, address 3, name "BR 01" and protocol "DCC".
            String id = find(ID, line.trim());
            if (id != null) {
                String address = find(ADDRESS, line);
                result.add(new LocoInfo(Integer.parseInt(id), address == null ? null : Integer.valueOf(address),
                        find(NAME, line), find(PROTOCOL, line)));
            }
        }
        return result;
    }

    private static String find(Pattern pattern, String line) {
        Matcher m = pattern.matcher(line);
        return m.find() ? m.group(1) : null;
    }
}
