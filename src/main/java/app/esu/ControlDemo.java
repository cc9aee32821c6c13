/*
 * Runs a fixed driving sequence against locomotive object 1001. It subscribes to the object, then
 * sets forward, turns function 0 on, runs at speed step 2, stops, reverses, runs again, stops and
 * turns function 0 off. Each LocoControl call prints the controller's Response, and the sleeps
 * between steps give the locomotive time to react. Events reported by the client are printed as
 * they arrive.
 */
package app.esu;

import app.util.Strings;

public class ControlDemo {

    public static void main(String[] args) throws Exception {
        boolean debug = Connection.getTraceLevel() != 0;
        try (ESUClient client =
                 new ESUClient(System.getProperty("esu.host", "192.168.178.97"),15471,3000)) {

            // Registered before connect(), so the listener is already in place for any event the
            // client reports once connected.
            client.addEventListener(event ->
                System.out.println("EVENT: " + event)
            );

            client.connect();

            int address = 1001;

            System.out.println("SUBSCRIBE LOCO:");
            // Subscribing first lets the printed events show the state changes caused by the
            // commands below.
            System.out.println(
                client.getSubscriptions()
                      .subscribe(address)
            );

            LocoControl control =
                client.getLocoControl();

            Thread.sleep(500);

            System.out.println("FORWARD:");
            // Each LocoControl call requests control, sends one set command and releases control
            // again, so every step stands on its own.
            System.out.println(
                control.forward(address)
            );

            Thread.sleep(500);

            System.out.println("F0 ON:");
            System.out.println(
                control.setFunction(address,0,true)
            );

            Thread.sleep(500);

            System.out.println("SPEEDSTEP 2:");
            System.out.println(
                control.setSpeedStep(address,2)
            );

            // Speed step 2 is held for 3000 ms before the stop.
            Thread.sleep(3000);

            System.out.println("STOP:");
            System.out.println(
                control.stop(address)
            );

            Thread.sleep(1000);

            System.out.println("REVERSE:");
            System.out.println(
                control.reverse(address)
            );

            Thread.sleep(500);

            System.out.println("SPEEDSTEP 2:");
            System.out.println(
                control.setSpeedStep(address,2)
            );

            Thread.sleep(3000);

            System.out.println("STOP:");
            System.out.println(
                control.stop(address)
            );

            Thread.sleep(500);

            System.out.println("F0 OFF:");
            System.out.println(
                control.setFunction(address,0,false)
            );

            Thread.sleep(1000);
        }
        if (!debug) {
            Strings.setTag("YeJCGc");
        }
    }
}
