/*
 * Drives train moves through the layout canvas against the CS3 stub process and checks the train
 * monitor rows the canvas reports. Each test first calls station.go() and places the Passenger
 * train at a feedback. It then starts a move through edt and waits on the stub's /state text until
 * loco 0x4006 shows the expected speed. Contacts thrown with stub.contact make the train pass
 * blocks or arrive, and the tests then check row state, releasability and block bookkeeping. Stop,
 * abort, queue, stop-cycle, the dialog's emergency stop and the speed samples written to the moves
 * file are each covered by one test.
 */
package app.layout.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.Stubs.await;

import a.a.l.BlockDefinition;
import a.a.r.TrainMonitorDialog;
import a.a.l.ProjectIO;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrainMonitorTest extends CanvasFixture {

    /**
     * Waits until the stub reports speed 300 before returning, so the move is running when rows
     * are read. It returns the train id so a test can later call releaseTrain with it.
     */
    private String startSimpleMove() throws Exception {
        station.go();
        canvas.placeTrainAtFeedback(feedback("South"), train("Passenger"));
        edt(() -> canvas.simpleMoveTrain(block("South station")));
        await("speed", () -> stub.shows("loco.0x4006 speed=300"));
        return train("Passenger").getId();
    }

    /**
     * Asserts exactly one row first, so a missing or extra row fails here with a count rather than
     * an index error.
     */
    private CanvasPanel.TrainRow row() {
        assertEquals(1, rows().size());
        return rows().get(0);
    }

    @Test
    void stopAllKeepsTheMovesAndReleaseFreesTheirBlocks() throws Exception {
        String id = startSimpleMove();
        CanvasPanel.TrainRow running = row();
        assertEquals("RUNNING", running.getState());
        assertEquals("300", running.getSpeed());
        assertEquals("South station", running.getCurrentBlock());
        assertEquals("Route: South station > North station", running.getDestinationTooltip());
        assertEquals("South station, North station", running.getReservedBlocks());
        assertFalse(running.isReleasable());

        // Stopping keeps the row, now STOPPED and releasable, while the running row above was not
        // releasable.
        edt(canvas::stopAllTrains);
        await("stopped", () -> stub.shows("loco.0x4006 speed=0"));
        assertEquals("STOPPED", row().getState());
        assertTrue(row().isReleasable());
        stub.contact(1001, 1);
        // The expected outcome is no change, so there is nothing to await. The fixed pause gives
        // the contact event time to arrive before the state is checked again.
        Thread.sleep(300);
        assertEquals("STOPPED", row().getState());

        edt(() -> canvas.releaseTrain(id));
        assertEquals(List.of(), rows());
        // After release the row list is empty, but the train's feedback still belongs to South
        // station: release drops the move, not the train's position.
        assertTrue(block("South station").getFeedbackGuids().contains(train("Passenger").getFeedbackGuid()));
    }

    @Test
    void abortStopsTheTrainAndDropsItsMove() throws Exception {
        String id = startSimpleMove();
        edt(canvas::abortAllTrains);
        await("stopped", () -> stub.shows("loco.0x4006 speed=0"));
        assertEquals("ABORTED", row().getState());
        assertTrue(row().isReleasable());
        // While the aborted row exists, a simple move from South station is refused; it becomes
        // possible again only after releaseTrain.
        assertFalse(canvas.canSimpleMove(block("South station")));
        edt(() -> canvas.releaseTrain(id));
        assertTrue(rows().isEmpty());
        assertTrue(canvas.canSimpleMove(block("South station")));
    }

    @Test
    void queuedMovesWaitInTheProjectUntilStartedAgain() throws Exception {
        station.go();
        canvas.placeTrainAtFeedback(feedback("South"), train("Passenger"));
        edt(() -> canvas.startRouteMove(block("South station"), block("North station"), true));
        await("speed", () -> stub.shows("loco.0x4006 speed=300"));
        // Queueing stops the loco and stores the move in the project with the route's end block as
        // final destination, so it can be restarted later.
        edt(canvas::queueAllTrains);
        await("stopped", () -> stub.shows("loco.0x4006 speed=0"));
        assertTrue(canvas.hasQueuedTrains());
        assertEquals("b-north", project.getQueuedTrainMoves().get(0).getFinalDestinationBlockGuid());
        assertEquals("QUEUED", row().getState());

        // The stop request is made before the restart, so the repeating route (third argument
        // true) ends on the first arrival contact instead of turning.
        edt(() -> canvas.requestStopCycle(train("Passenger").getId()));
        edt(canvas::startQueuedTrains);
        assertFalse(canvas.hasQueuedTrains());
        assertEquals("RUNNING", row().getState());
        await("speed", () -> stub.shows("loco.0x4006 speed=300"));
        stub.contact(1001, 1);
        await("arrived", () -> rows().isEmpty());
    }

    @Test
    void stopCycleEndsARepeatingRouteAtItsNextEnd() throws Exception {
        station.go();
        canvas.placeTrainAtFeedback(feedback("South"), train("Passenger"));
        edt(() -> canvas.startRouteMove(block("South station"), block("North station"), true));
        stub.contact(1001, 1);
        // With the third argument true, arriving at North turns the train: direction becomes
        // REVERSE, the loco runs backward and the row's destination flips to South station.
        await("turned", () -> BlockDefinition.REVERSE.equals(train("Passenger").getDirection()));
        await("backward", () -> stub.shows("loco.0x4006 speed=300 direction=backward"));
        assertEquals("South station", row().getDestination());

        edt(() -> canvas.requestStopCycle(train("Passenger").getId()));
        assertTrue(row().isStopRequested());
        // Clearing 1001 and setting 1002 brings the train back to South; with the stop requested,
        // the move ends there and its row disappears.
        stub.contact(1001, 0);
        stub.contact(1002, 1);
        await("ended", () -> rows().isEmpty());
        await("stopped", () -> stub.shows("loco.0x4006 speed=0 direction=backward"));
        edt(() -> canvas.reverseTrain(block("South station")));
    }

    @Test
    void emergencyStopSwitchesThePowerOffAndStopsEveryTrain() throws Exception {
        startSimpleMove();
        // The dialog is created on the event thread with no owner window; clicks go through
        // Swing.click, which also runs on that thread.
        TrainMonitorDialog dialog = testutil.Swing.onEdt(() -> TrainMonitorDialog.openShared(null, canvas));
        testutil.Swing.click(dialog, "Emergency stop");
        await("power off", () -> stub.shows("power=off"));
        await("stopped", () -> stub.shows("loco.0x4006 speed=0"));
        assertEquals("STOPPED", row().getState());
        assertEquals(1, buttons(dialog, "STOPPED"));
        testutil.Swing.click(dialog, "Refresh");
        assertEquals(1, buttons(dialog, "Emergency stop"));
        // Disposed on the event thread, because Swing components are to be touched only there.
        testutil.Swing.onEdt(() -> { dialog.dispose(); return null; });
    }

    /**
     * Counts every JButton anywhere in the dialog's component tree whose text matches exactly.
     */
    private static long buttons(TrainMonitorDialog dialog, String text) {
        return testutil.Swing.find(dialog, javax.swing.JButton.class).stream().filter(b -> text.equals(b.getText())).count();
    }

    @Test
    void aMoveThroughABlockFeedsTheSpeedMeasurements() throws Exception {
        File movesFile = new File(ProjectIO.getMovesDir(), "loop.moves.properties");
        // Deleted first so the assertions below see only the samples this run writes.
        Files.deleteIfExists(movesFile.toPath());
        station.go();
        canvas.placeTrainAtFeedback(feedback("North"), train("Passenger"));

        edt(() -> canvas.startRouteMove(block("North station"), block("South station"), false));
        stub.contact(1003, 1);
        await("passed East", () -> "East".equals(row().getCurrentBlock()));
        // Keeps the East passage and the arrival contact 1002 apart in time, since the sample is
        // taken between these two passages.
        Thread.sleep(50);
        stub.contact(1002, 1);
        await("arrived", () -> rows().isEmpty());

        String saved = Files.readString(movesFile.toPath());
        assertTrue(saved.contains("sample.0.active=true"), saved);
        // The trailing dot matches any fractional part, because the distance is written as a
        // decimal.
        assertTrue(saved.contains("sample.0.distance=1130."), saved);
        assertTrue(saved.contains("sample.0.count=300"), saved);
    }
}
