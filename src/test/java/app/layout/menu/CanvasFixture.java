package app.layout.menu;

import a.a.d.CommandStation;
import a.a.d.CommandStationFactory;
import a.a.l.BlockDefinition;
import a.a.l.ElriVoProject;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import a.a.l.ProjectIO;
import a.a.l.ProjectTrackPlacement;
import app.catalogue.RailCatalogue;
import app.catalogue.TrackDefinition;
import app.elrivo.home.ElriVoHome;
import app.monitor.FeedbackMonitor;
import app.train.SimpleTrain;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import testutil.Stubs;

/** A CanvasPanel on the example project, connected to the CS3 stand-in and followed by a FeedbackMonitor. */
abstract class CanvasFixture {

    /**
     * The example project that every test starts from.
     */
    static final File EXAMPLE = new File("examples/loop.xml");
    static Stubs stub;
    /**
     * The station is shared by all tests of a class and shut down after the last one.
     */
    static CommandStation station;
    static Map<String, TrackDefinition> catalogue;
    ElriVoProject project;
    CanvasPanel canvas;
    FeedbackMonitor monitor;

    @BeforeAll
    static void connect() throws Exception {
        ElriVoHome.initHome();
        // Track definitions are indexed by id so that placed() can turn a placement's track id
        // into its definition.
        catalogue = RailCatalogue.read(new File(ElriVoHome.getCataloguesDir(), "elrivo-h0.xml")).getTracks().stream()
                .collect(Collectors.toMap(TrackDefinition::getId, t -> t));
        stub = Stubs.cs3();
        stub.configureCs3();
        // configureCs3 runs before createFromConfig, which builds the station from the
        // configuration.
        station = CommandStationFactory.createFromConfig();
    }

    @AfterAll
    static void disconnect() {
        station.shutdown();
    }

    @BeforeEach
    void openExample() throws Exception {
        // Contacts 1001 to 1003 are set to 0 so that each test starts with these contacts free,
        // whatever the previous test left set.
        for (int contact = 1001; contact <= 1003; contact++) {
            stub.contact(contact, 0);
        }
        // The project is read again for each test, so model edits made by one test do not reach
        // the next.
        project = ProjectIO.read(EXAMPLE);
        canvas = new CanvasPanel();
        canvas.setProject(project, EXAMPLE);
        canvas.setCommandStation(station);
        monitor = new FeedbackMonitor();
        monitor.addListener(canvas);
        monitor.applyProject(project);
        monitor.attachCommandStation(station);
    }

    @AfterEach
    void detach() {
        // Detaching stops this test's monitor from following the shared station, which stays
        // connected across tests.
        monitor.detachCommandStation();
    }

    BlockDefinition block(String name) {
        // Each lookup throws NoSuchElementException when no item has the given name.
        return project.getBlockDefinitions().stream().filter(b -> b.getName().equals(name)).findFirst().orElseThrow();
    }

    FeedbackDefinition feedback(String name) {
        return project.getFeedbackDefinitions().stream().filter(f -> f.getName().equals(name)).findFirst().orElseThrow();
    }

    SimpleTrain train(String name) {
        return project.getTrains().stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
    }

    static LayoutElementRef ref(String guid) {
        return new LayoutElementRef(LayoutElementType.PLACED_TRACK, guid);
    }

    /**
     * Builds a new PlacedTrack from the stored placement's position and rotation and from the
     * catalogue definition of its track id.
     */
    PlacedTrack placed(String guid) {
        ProjectTrackPlacement p = project.getTrackPlacements().stream().filter(t -> t.getGuid().equals(guid))
                .findFirst().orElseThrow();
        return new PlacedTrack(guid, catalogue.get(p.getTrackId()), p.getX(), p.getY(), p.getRotationDegrees());
    }

    /** Runs a canvas action on the event thread, where the canvas also follows the feedback. */
    static void edt(Runnable action) {
        // Checked exceptions from the event-thread call are rethrown unchecked, so actions can be
        // passed as plain Runnables.
        try {
            testutil.Swing.onEdt(() -> { action.run(); return null; });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the dialog an action opened on the event thread. */
    static javax.swing.JDialog shownDialog() throws Exception {
        // Polls until some visible dialog exists, then returns the first visible one in
        // Window.getWindows order.
        Stubs.await("dialog", () -> java.util.Arrays.stream(java.awt.Window.getWindows())
                .anyMatch(w -> w instanceof javax.swing.JDialog && w.isVisible()));
        return (javax.swing.JDialog) java.util.Arrays.stream(java.awt.Window.getWindows())
                .filter(w -> w instanceof javax.swing.JDialog && w.isVisible()).findFirst().orElseThrow();
    }

    List<CanvasPanel.TrainRow> rows() {
        // The list carries the result out of the lambda, which cannot assign a local variable; the
        // rows are read on the event thread.
        List<List<CanvasPanel.TrainRow>> rows = new java.util.ArrayList<>();
        edt(() -> rows.add(canvas.getTrainRows()));
        return rows.get(0);
    }
}
