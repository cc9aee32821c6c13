/*
 * Tests CS3 command station behaviour against a stub from testutil.Stubs. One station is created
 * from the stub's configuration before all tests and shut down after them, so every test shares
 * it. Each test issues commands or triggers stub events, then polls with await until the stub's
 * state text, a listener's list or a snapshot shows the expected result.
 */
package a.a.d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.Stubs.await;

import a.a.l.AccessoryProtocol;
import a.a.l.BlockDefinition;
import a.a.l.ElriVoProject;
import a.a.l.FeedbackDefinition;
import a.a.l.Locomotive;
import app.monitor.FeedbackMonitor;
import app.rail.blocks.BlockType;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.Stubs;

class Cs3CommandStationTest {

    private static Stubs stub;
    /**
     * Static, so the state one test leaves on the station is seen by the tests that run after it.
     */
    private static CommandStation station;

    @BeforeAll
    static void connect() throws Exception {
        stub = Stubs.cs3();
        stub.configureCs3();
        // Runs after configureCs3, so createFromConfig reads the settings in place at that point.
        station = CommandStationFactory.createFromConfig();
    }

    @AfterAll
    static void disconnect() {
        station.shutdown();
    }

    private static Locomotive loco(String name) {
        // orElseThrow makes an unknown name fail the test with NoSuchElementException.
        return station.getImportedLocomotives().stream().filter(l -> name.equals(l.getName())).findFirst().orElseThrow();
    }

    @Test
    void importsTheStationsLocomotivesAccessoriesContactsAndBooster() {
        assertInstanceOf(Cs3CommandStation.class, station);
        // Compared as a list, so the import order is checked along with the names.
        assertEquals(List.of("BR 89", "V 200", "E 94"),
                station.getImportedLocomotives().stream().map(Locomotive::getName).toList());
        assertEquals(0x4006, loco("BR 89").getUid());
        // F2 has no value part in the expected summary, unlike F0 and F1.
        assertEquals("[F0:type=1:value=0, F1:type=23:value=0, F2:type=10]", loco("BR 89").functionsSummary());
        List<CommandStationAccessoryDefinition> accessories = station.getImportedAccessories();
        assertEquals(List.of("W1", "W2", "S1", "W5", "Turntable"), accessories.stream().map(CommandStationAccessoryDefinition::getName).toList());
        // Index 3 is W5 in the list checked above.
        assertEquals(AccessoryProtocol.DCC, accessories.get(3).getProtocol());
        assertEquals(0x3804, station.calculateCs3Uid(5, AccessoryProtocol.DCC));
        assertEquals(32, station.getCommandStationFeedbackDefinitions().size());
        // Index 19 of the 32 feedback definitions must carry this name.
        assertEquals("S88 1/1/4", station.getCommandStationFeedbackDefinitions().get(19).getName());
        assertEquals(List.of(0x426F0001), station.getBoosters().stream().map(CommandStationBooster::getUid).toList());
    }

    @Test
    void commandsChangeTheStationsState() throws Exception {
        station.go();
        // Each command is followed by await, since the stub's state changes only after the station
        // has sent the command.
        await("power on", () -> stub.shows("power=on"));
        station.setLocomotiveSpeed(loco("V 200"), 400);
        await("speed", () -> stub.shows("loco.0x0018 speed=400"));
        station.setLocomotiveDirection(loco("V 200"), 2);
        // The stub's state text keeps speed=400 after the direction change, and direction 2 shows
        // as backward.
        await("direction", () -> stub.shows("loco.0x0018 speed=400 direction=backward"));
        station.setLocomotiveFunction(loco("V 200"), 4, true);
        await("function", () -> stub.shows("direction=backward functions={4=1}"));
        station.stopLocomotive(loco("V 200"));
        await("loco stop", () -> stub.shows("loco.0x0018 speed=0"));
        station.pulseAccessory(0x3001, 1, 1, 1, 100);
        // The pulse must first show current=1 and then current=0 for the same position.
        await("accessory on", () -> stub.shows("accessory.0x3001 position=1 current=1"));
        await("accessory off", () -> stub.shows("accessory.0x3001 position=1 current=0"));
        station.setBoosterPower(0x426F0001, false);
        await("booster off", () -> stub.shows("booster.0x426F0001=off"));
        // Switching the booster back on is not awaited; only power off is checked after stop.
        station.setBoosterPower(0x426F0001, true);
        station.stop();
        await("power off", () -> stub.shows("power=off"));
    }

    @Test
    void accessoryRepliesReachTheListener() throws Exception {
        // Events arrive through the station's callback while the test thread polls the list, so a
        // thread-safe list is used.
        List<CommandStationAccessoryEvent> events = new CopyOnWriteArrayList<>();
        CommandStationAccessoryListener listener = events::add;
        station.addAccessoryListener(listener);
        station.releaseAccessory(0x3000, 0, 0, 0, 0);
        await("accessory reply", () -> !events.isEmpty());
        assertEquals(0x3000, events.get(0).getUid());
        assertEquals(0, events.get(0).getState());
        // Removed so that later tests no longer add events to this list.
        station.removeAccessoryListener(listener);
    }

    @Test
    void contactsReachTheFeedbackMonitor() throws Exception {
        ElriVoProject project = new ElriVoProject();
        project.getFeedbackDefinitions().add(new FeedbackDefinition("fb4", "North", true, 1, 1, 4));
        // Block b1 lists fb4 as its only feedback, so an occupied fb4 must mark b1 occupied.
        project.getBlockDefinitions().add(new BlockDefinition("b1", "North", BlockType.STATION, null, null, List.of("fb4")));
        FeedbackMonitor monitor = new FeedbackMonitor();
        List<Set<String>> blocks = new CopyOnWriteArrayList<>();
        // Records each block guid set the monitor reports, and await waits until the set holding
        // b1 appears.
        monitor.addListener((feedbackGuids, blockGuids) -> blocks.add(blockGuids));
        monitor.applyProject(project);
        // The project is applied before the station is attached.
        monitor.attachCommandStation(station);

        stub.contact(1004, 1);
        await("occupied", () -> blocks.contains(Set.of("b1")));
        assertTrue(monitor.isOccupied("fb4"));
        // occupiedBlockNames gives the block's guid b1 here, not its name North.
        assertEquals(Set.of("b1"), monitor.occupiedBlockNames());
        stub.contact(1004, 0);
        await("free", () -> !monitor.isOccupied("fb4"));
        // Detached so the monitor stops receiving contacts from the shared station.
        monitor.detachCommandStation();
    }

    @Test
    void boosterStatusRefreshFillsTheSnapshot() throws Exception {
        station.requestBoosterStatusRefresh();
        // The refresh answers asynchronously, so the test waits until the snapshot holds three
        // readings.
        await("booster readings", () -> station.getBoosterStatusSnapshot().size() == 3);
        // Reading 2 must be channel 3 with value 32 from the device named Booster.
        CommandStationBoosterStatus temperature = station.getBoosterStatusSnapshot().get(2);
        assertEquals(3, temperature.getChannel());
        assertEquals(32, temperature.getValue());
        assertEquals("Booster", temperature.getDeviceName());
    }
}
