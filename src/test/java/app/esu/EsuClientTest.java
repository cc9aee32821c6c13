package app.esu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.Stubs.await;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.Stubs;

class EsuClientTest {

    private static int port;

    @BeforeAll
    static void startStandIn() throws Exception {
        port = Stubs.ecos().port;
    }

    @Test
    void accessoryQueryParsesTheStationsAccessories() throws Exception {
        try (ESUClient client = new ESUClient("127.0.0.1", port, 3000)) {
            client.connect();
            List<Accessory> accessories = client.getAccessoryQuery().queryAccessories();
            assertEquals(3, accessories.size());
            assertEquals("Accessory{id=20002, name1='S1', name2='entry signal', name3='north', addrext=[7g, 7r]}",
                    accessories.get(2).toString());
            // Debug output is a static setting, so it is reset in finally. Turning it on must not
            // change what the query parses.
            Connection.setDebugLevel(1);
            try {
                assertEquals(accessories.toString(), client.getAccessoryQuery().queryAccessories().toString());
            } finally {
                Connection.setDebugLevel(0);
            }
        }
    }

    @Test
    void registryResolvesProtocolAndAddressAndRefreshesOnAMiss() throws Exception {
        try (LocoRegistry registry = new LocoRegistry("127.0.0.1", port, 3000);
             Connection other = new Connection("127.0.0.1", port, 3000)) {
            registry.connect();
            // The registry resolves a protocol name and address to the station's id: dcc128
            // address 714 gives 1001, and MM address 3 gives 1000.
            assertEquals(1001, registry.getLocomotive("dcc128", 714).getId());
            assertEquals(1000, registry.getLocomotive("MM", 3).getId());

            // The first line of the reply to create carries the new id in brackets. That id is cut
            // out for the get request below.
            String created = other.send("create(10, addr[55], name[\"Shunter\"], protocol[DCC28], append)").getLines().get(0);
            String id = created.substring(created.indexOf('[') + 1, created.indexOf(']'));
            // The locomotive was created after the registry connected, so this succeeding shows
            // that a miss makes the registry look the station up again.
            assertTrue(registry.setSpeedStep("DCC", 55, 3).isOk());
            assertEquals(List.of(id + " speedstep[3]"), other.send("get(" + id + ", speedstep)").getLines());

            // An address that is still missing after that lookup ends in an IOException naming the
            // protocol and the address.
            IOException missing = assertThrows(IOException.class, () -> registry.stop("MM", 999));
            assertEquals("ESU locomotive not found: protocol=MM address=999", missing.getMessage());
            Connection.setDebugLevel(1);
            try {
                registry.refreshLocomotives();
                assertTrue(registry.stop("DCC", 55).isOk());
            } finally {
                Connection.setDebugLevel(0);
            }
        }
    }

    @Test
    void locoControlTakesControlForEachCommandAndReleasesIt() throws Exception {
        try (ESUClient client = new ESUClient("127.0.0.1", port, 3000);
             Connection other = new Connection("127.0.0.1", port, 3000)) {
            client.connect();
            LocoControl control = client.getLocoControl();
            // Each command takes control of the locomotive and releases it again.
            assertTrue(control.setSpeedStep(1002, 5).isOk());
            assertTrue(control.setFunction(1002, 3, true).isOk());
            assertEquals(List.of("1002 speed[5] speedstep[5] dir[0]"), control.getLocoInfo(1002).getLines());

            // Because control was released, the other connection can request it and release it
            // here.
            assertTrue(other.send("request(1002, control)").isOk());
            assertTrue(other.send("release(1002, control)").isOk());

            // Id 9999 does not exist, so the control request fails. The failing reply is returned
            // rather than thrown, and its text starts with the forced control request.
            Response refused = control.setSpeedStep(9999, 1);
            assertFalse(refused.isOk());
            assertTrue(refused.toString().startsWith("<REPLY request(9999,control,force)>"));
            // Direction 2 is rejected with an IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> control.setDirection(1002, 2));
        }
    }

    @Test
    void everyListenerReceivesTheEvents() throws Exception {
        List<Event> first = new CopyOnWriteArrayList<>();
        List<Event> second = new CopyOnWriteArrayList<>();
        try (ESUClient client = new ESUClient("127.0.0.1", port, 3000)) {
            client.addEventListener(first::add);
            client.addEventListener(second::add);
            client.connect();
            // The subscription to locomotive 1000 is what makes the reverse command below produce
            // an event.
            assertTrue(client.getSubscriptions().subscribe(1000).isOk());
            client.getLocoControl().reverse(1000);
            // Events arrive asynchronously, so the test polls until each listener's list holds
            // exactly one event.
            await("events", () -> first.size() == 1 && second.size() == 1);
            assertEquals("Event{id=1000, lines=[1000 dir[1]]}", second.get(0).toString());
        }
    }
}
