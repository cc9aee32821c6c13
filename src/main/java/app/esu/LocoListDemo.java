/*
 * Opens a bare Connection to the ESU host, lists locomotives through LocoLister, and prints how
 * many were found followed by each entry. The connection is closed by try-with-resources.
 */
package app.esu;

import java.util.List;

public class LocoListDemo {

    public static void main(String[] args) throws Exception {

        String host = System.getProperty("esu.host", "192.168.178.97");
        int port = 15471;
        int timeoutMs = 3000;

        try (Connection connection = new Connection(host, port, timeoutMs)) {

            LocoLister lister = new LocoLister(connection);
            List<LocoInfo> locomotives = lister.queryLocomotives();

            System.out.println("Found locomotives: " + locomotives.size());

            for (LocoInfo loco : locomotives) {
                System.out.println(loco);
            }
        }
    }
}
