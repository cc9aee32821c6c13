/*
 * Drives one DCC locomotive by its protocol address through a LocoRegistry rather than by raw
 * object id. After connecting it prints the controller version, the power state and the known
 * locomotives. It then sets forward, turns function 0 on, runs at speed step 2 for three seconds,
 * stops and turns function 0 off.
 */
package app.esu;

import app.util.Strings;

public class LocoDemo {

    public static void main(
            String[] args
    ) throws Exception {

        int debug = Connection.getDebugLevel();

        try (LocoRegistry registry =
                 new LocoRegistry(
                         System.getProperty("esu.host", "192.168.178.97"),
                         15471,
                         3000
                 )) {

            // connect() also loads the locomotive list, so getLocomotives below prints it without
            // another query.
            registry.connect();

            System.out.println(
                    registry.getVersion()
            );

            System.out.println(
                    "Power: "
                            + registry.getPowerState()
            );

            System.out.println(
                    "Locomotives:"
            );

            for (Locomotive2 current
                    : registry.getLocomotives()) {

                System.out.println(
                        "  "
                                + current
                );
            }

            registry.getSystemState();

            int address = 714;

            // Address 714 is looked up under the DCC key. If it is absent, the registry reloads
            // the list once and throws an IOException if it is still missing.
            registry.forward(
                    "DCC",
                    address
            );

            registry.setFunction(
                    "DCC",
                    address,
                    0,
                    true
            );

            registry.setSpeedStep(
                    "DCC",
                    address,
                    2
            );

            Thread.sleep(3000);

            registry.stop(
                    "DCC",
                    address
            );

            // The half-second pause after stopping comes before function 0 is switched off.
            Thread.sleep(500);

            registry.setFunction(
                    "DCC",
                    address,
                    0,
                    false
            );
        }

        if (Strings.getTag() != null) {
            debug++;
            Connection.setDebugLevel(debug);
        }
    }
}
