/*
 * Connects an ESUClient to the host in the esu.host system property (port 15471, 3000 as third
 * argument), queries every accessory and prints the count followed by each accessory.
 */
package app.esu;

import java.util.List;

public class AccessoryDemo {

    public static void main(String[] args) throws Exception {

        try (ESUClient client =
                 new ESUClient(System.getProperty("esu.host", "192.168.178.97"), 15471, 3000)) {

            client.connect();

            AccessoryQuery query =
                client.getAccessoryQuery();

            List<Accessory> accessories =
                query.queryAccessories();

            System.out.println(
                "Accessories found: "
                    + accessories.size()
            );

            for (Accessory accessory : accessories) {
                System.out.println(accessory);
            }
        }
    }
}
