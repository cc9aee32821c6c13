package app.layout.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.Stubs.await;

import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryState;
import a.a.l.BlockDefinition;
import a.a.l.ProjectTrackPlacement;
import a.a.l.TrackPowerMarkerType;
import app.catalogue.TrackType;
import app.rail.blocks.BlockType;
import app.monitor.DrivingLog;
import app.monitor.DrivingLogEntry;

import java.util.List;

import org.junit.jupiter.api.Test;

class CanvasPanelTest extends CanvasFixture {

    @Test
    void onlyAConsistentLayoutWithAStationAllowsMoves() {
        // The unchanged example is consistent and has a station, so moves are allowed.
        assertTrue(canvas.canMoveTrain());
        canvas.deleteTrack(placed("t-east-3"));
        assertFalse(canvas.canMoveTrain());
        // Deleting t-east-3 leaves two open connectors, which the reason reports.
        assertEquals("Automatic driving disabled: layout is not consistent. Open connectors=2, unreachable objects=0.",
                canvas.getCannotMoveTrainReason());

        // An accessory pointing at the unknown track gone counts as one unreachable object.
        project.getAccessoryDefinitions().add(new AccessoryDefinition("x", "X", null, 9, null, null, ref("gone")));
        assertTrue(canvas.getCannotMoveTrainReason().endsWith("Open connectors=2, unreachable objects=1."));
        canvas.setCommandStation(null);
        // The layout is still inconsistent here, yet the message about the missing station is
        // reported instead.
        assertEquals("No command station connected.", canvas.getCannotMoveTrainReason());
    }

    @Test
    void aMoveFollowsTheConnectedTracksToTheNextBlock() {
        LayoutGraph graph = new LayoutGraph(project, catalogue);
        // Going forward from South station there is exactly one hop, and it ends at North station,
        // leaving that block at its end.
        List<LayoutGraph.Hop> forward = graph.hops(block("South station"), true);
        assertEquals(1, forward.size());
        assertEquals("North station", forward.get(0).block().getName());
        assertTrue(forward.get(0).exitAtEnd());
        List<LayoutGraph.Step> steps = forward.get(0).steps();
        assertEquals(7, steps.size());
        // The seventh and last step crosses the turnout from connector A to B.
        assertEquals(new LayoutGraph.Step(ref("t-turnout"), "A", "B"), steps.get(6));

        // Going backward from North station, the first step crosses the turnout in the other
        // direction, from B to A.
        LayoutGraph.Hop back = graph.hops(block("North station"), false).get(0);
        assertEquals("South station", back.block().getName());
        assertFalse(back.exitAtEnd());
        assertEquals(new LayoutGraph.Step(ref("t-turnout"), "B", "A"), back.steps().get(0));
        // The length of t-north is checked to within 0.5.
        assertEquals(188.3, graph.length(ref("t-north")), 0.5);
    }

    /**
     * Opens the popup for a placed track on the event thread and finds it among the visible
     * windows. It then hides the popup and returns its items, which stay readable after hiding.
     */
    private List<javax.swing.JMenuItem> menuOf(PopupMenus menus, String guid) throws Exception {
        edt(() -> menus.showPlacedTrackMenu(placed(guid), 10, 10, 0, 0));
        javax.swing.JPopupMenu popup = java.util.Arrays.stream(java.awt.Window.getWindows()).filter(w -> w.isVisible())
                .flatMap(w -> testutil.Swing.find(w, javax.swing.JPopupMenu.class).stream())
                .filter(m -> m.isVisible()).findFirst().orElseThrow();
        edt(() -> popup.setVisible(false));
        return testutil.Swing.find(popup, javax.swing.JMenuItem.class);
    }

    @Test
    void theMenusOfferOneMoveOutcomeAndEveryBlockWhateverTheReadinessFlag() throws Exception {
        station.go();
        canvas.placeTrainAtFeedback(feedback("South"), train("Passenger"));
        javax.swing.JFrame frame = new javax.swing.JFrame();
        // The readiness flag is turned off to show that the menus do not depend on it. It is set
        // back in finally.
        PlacedTrack.setReady(false);
        try {
            // The canvas goes into a frame that is shown, because a popup can only appear over a
            // component that is on screen.
            edt(() -> { frame.add(canvas); frame.setSize(400, 300); frame.setVisible(true); });
            PopupMenus menus = new PopupMenus(canvas, canvas);
            // Only one move outcome is offered, Simple move, and never Cannot move train.
            List<String> single = menuOf(menus, "t-south-1").stream().map(i -> i.getText()).toList();
            assertTrue(single.contains("Simple move"));
            assertFalse(single.contains("Cannot move train"));

            // A second block, Spur, also contains t-south-2.
            project.getBlockDefinitions().add(new BlockDefinition("b-spur", "Spur", BlockType.NORMAL, "FORWARD",
                    List.of(ref("t-south-2")), List.of()));
            javax.swing.JMenu properties = (javax.swing.JMenu) menuOf(menus, "t-south-2").stream()
                    .filter(i -> "Block properties".equals(i.getText())).findFirst().orElseThrow();
            // The Block properties submenu then lists both South station and Spur.
            assertEquals(2, properties.getItemCount());
        } finally {
            PlacedTrack.setReady(true);
            edt(frame::dispose);
        }
    }

    @Test
    void propertiesShowTheStoredFields() throws Exception {
        // The dialog is opened through invokeLater so that the test thread stays free to wait for
        // it with shownDialog.
        javax.swing.SwingUtilities.invokeLater(() -> canvas.openBlockProperties(block("South station")));
        javax.swing.JDialog dialog = shownDialog();
        String text = testutil.Swing.find(dialog.getContentPane(), javax.swing.JTextArea.class).get(0).getText();
        // The text area lists the stored fields as name=value lines.
        assertTrue(text.contains("name=South station\ntype=STATION\ndirection=FORWARD"), text);
        assertTrue(text.contains("feedbacks=[fb-south]"), text);
        testutil.Swing.onEdt(() -> { dialog.dispose(); return null; });
    }

    @Test
    void deletingATrackDropsItsReferences() {
        canvas.placeTrainAtFeedback(feedback("North"), train("Freight"));
        // A track in a block that holds a train cannot be deleted, and that block's feedback is
        // locked. A track in a block without a train can be deleted.
        assertFalse(canvas.canDeleteTrack(placed("t-north")));
        assertTrue(canvas.isFeedbackLocked(feedback("North")));
        assertTrue(canvas.canDeleteTrack(placed("t-south-1")));

        // Deleting a track removes its reference from the block and from the feedback.
        canvas.deleteTrack(placed("t-south-1"));
        assertEquals(List.of(ref("t-south-2")), block("South station").getElements());
        assertEquals(List.of(ref("t-south-2")), feedback("South").getElements());
        canvas.deleteTrack(placed("t-turnout"));
        // Deleting the turnout leaves its accessory without a track reference.
        assertNull(project.getAccessoryDefinitions().get(0).getTrackRef());
        canvas.deleteFeedback(feedback("South"));
        // Deleting a feedback removes its guid from the block.
        assertEquals(List.of(), block("South station").getFeedbackGuids());
        canvas.deleteBlock(block("South station"));
        // Deleting a block leaves 2 of the example's 3 blocks.
        assertEquals(2, project.getBlockDefinitions().size());
    }

    @Test
    void deletingABlockEndsTheMovesThroughItAndFreesItsTrain() throws Exception {
        station.go();
        canvas.placeTrainAtFeedback(feedback("South"), train("Passenger"));
        // Starting the move drives the locomotive at speed 300.
        edt(() -> canvas.simpleMoveTrain(block("South station")));
        await("speed", () -> stub.shows("loco.0x4006 speed=300"));
        // The list returned by getSimpleTrains holds 3 entries with no train placed and 2 once
        // Passenger is placed.
        assertEquals(2, canvas.getSimpleTrains().size());

        // Deleting the block under the running move stops the locomotive, marks the move ABORTED
        // and returns the train to that list of 3.
        edt(() -> canvas.deleteBlock(block("South station")));
        await("stopped", () -> stub.shows("loco.0x4006 speed=0"));
        assertEquals("ABORTED", rows().get(0).getState());
        assertEquals(3, canvas.getSimpleTrains().size());
        station.stop();
    }

    @Test
    void accessoriesSwitchThroughTheStation() throws Exception {
        // The turnout's accessory is read as a left turnout, and it is not fixed.
        AccessoryDefinition w1 = canvas.getAccessoriesAt(ref("t-turnout")).get(0);
        assertEquals(TrackType.TURNOUT_LEFT, canvas.getAccessoryTrackType(w1));
        assertFalse(canvas.isAccessoryFixed(w1));

        canvas.setAccessoryState(w1, AccessoryState.DIVERGING);
        // Setting DIVERGING first energises position 0 and then releases it with current 0.
        await("diverging", () -> stub.shows("accessory.0x3000 position=0 current=1"));
        await("released", () -> stub.shows("accessory.0x3000 position=0 current=0"));
        // Toggling switches the accessory from diverging to straight, which sends position 1.
        canvas.toggleAccessory(w1);
        assertEquals(AccessoryState.STRAIGHT, w1.getState());
        await("straight", () -> stub.shows("accessory.0x3000 position=1"));
    }

    @Test
    void blocksFlipSplitAndHoldStopPositions() {
        BlockDefinition south = block("South station");
        // Flipping turns the FORWARD direction of South station into REVERSE.
        canvas.flipBlockDirection(south);
        assertEquals(BlockDefinition.REVERSE, south.getDirection());

        // A forward stop at 150 on t-south-2 is accepted, but at 200 it is not. A reverse brake
        // position on t-north, a track of another block, is refused.
        assertTrue(canvas.canSetForwardStopPosition(south, ref("t-south-2"), 150));
        assertFalse(canvas.canSetForwardStopPosition(south, ref("t-south-2"), 200));
        assertFalse(canvas.canSetReverseBrakePosition(south, ref("t-north"), 50));
        // The point (277, 730) maps to about 100 along t-south-1.
        assertEquals(100.0, canvas.getDistanceAtPoint(ref("t-south-1"), 277, 730), 0.5);
        canvas.setForwardStopPosition(south, ref("t-south-2"), 150);
        canvas.setReverseBrakePosition(south, ref("t-south-1"), 20);
        assertTrue(canvas.canRemoveForwardStopPosition(south));
        canvas.removeForwardStopPosition(south);
        assertFalse(canvas.canRemoveForwardStopPosition(south));

        // The block cannot be split at its first track, t-south-1.
        assertFalse(canvas.canSplitBlock(south, ref("t-south-1")));
        // Splitting at t-south-2 leaves t-south-1 and feedback fb-south in the original block. It
        // moves t-south-2 into a new block named with the suffix (2), and the reverse brake
        // position on t-south-1 stays with the original.
        canvas.splitBlock(south, ref("t-south-2"));
        BlockDefinition second = block("South station (2)");
        assertEquals(List.of(ref("t-south-1")), south.getElements());
        assertEquals(List.of(ref("t-south-2")), second.getElements());
        assertEquals(List.of("fb-south"), south.getFeedbackGuids());
        assertTrue(canvas.canRemoveReverseBrakePosition(south));

        // The last track of a block cannot be removed from it.
        assertFalse(canvas.canRemoveTrackFromBlock(second, ref("t-south-2")));
        // North station loses one of its two tracks.
        canvas.removeTrackFromBlock(block("North station"), ref("t-north"));
        assertEquals(1, block("North station").getElements().size());
    }

    @Test
    void trainsArePlacedReversedAndRemoved() throws Exception {
        assertEquals(3, canvas.getSimpleTrains().size());
        assertTrue(canvas.canPlaceTrainAtFeedback(feedback("North")));
        canvas.placeTrainAtFeedback(feedback("North"), train("Freight"));
        // Placing Freight in North station makes a second placement there refused, with the reason
        // naming the train.
        assertEquals("Block North station already holds train Freight.", canvas.getCannotPlaceTrainReason(feedback("North")));
        assertEquals(2, canvas.getSimpleTrains().size());

        assertTrue(canvas.canReverseTrain(block("North station")));
        // Reversing sets the train's direction to REVERSE and sends a backward direction at speed
        // 0 to its locomotive. Reversing again sends forward.
        canvas.reverseTrain(block("North station"));
        assertEquals(BlockDefinition.REVERSE, train("Freight").getDirection());
        await("loco backward", () -> stub.shows("loco.0x0018 speed=0 direction=backward"));
        canvas.reverseTrain(block("North station"));
        await("loco forward", () -> stub.shows("loco.0x0018 speed=0 direction=forward"));

        // After removal, the block has no train to reverse and the list returns to 3.
        canvas.removeTrainFromBlock(block("North station"));
        assertFalse(canvas.canReverseTrain(block("North station")));
        assertEquals(3, canvas.getSimpleTrains().size());
        canvas.placeTrainAtFeedback(feedback("South"), train("Express"));
        // Resetting a block clears the feedback guid of its train.
        canvas.resetBlock(block("South station"));
        assertNull(train("Express").getFeedbackGuid());
    }

    @Test
    void simpleAndRouteMovesDriveTheTrainToTheNextBlock() throws Exception {
        station.go();
        canvas.placeTrainAtFeedback(feedback("South"), train("Passenger"));
        // The turnout is set to diverging first, so the move has to switch it straight, which
        // produces the SWITCH log entry.
        canvas.setAccessoryState(project.getAccessoryDefinitions().get(0), AccessoryState.DIVERGING);
        DrivingLog.getInstance().clear();
        assertTrue(canvas.canSimpleMove(block("South station")));
        // The reason names the block that has no train.
        assertEquals("No train in block North station.", canvas.getCannotMoveReason(block("North station")));

        edt(() -> canvas.simpleMoveTrain(block("South station")));
        await("speed", () -> stub.shows("loco.0x4006 speed=300 direction=forward"));
        await("turnout straight", () -> stub.shows("accessory.0x3000 position=1"));
        // While the move runs, another simple move from South station is refused.
        assertFalse(canvas.canSimpleMove(block("South station")));
        // Contact 1001 reporting occupied makes the train arrive in North station, where it is
        // stopped.
        stub.contact(1001, 1);
        await("stopped in North", () -> block("North station").getFeedbackGuids().contains(train("Passenger").getFeedbackGuid()));
        await("speed 0", () -> stub.shows("loco.0x4006 speed=0"));
        testutil.Swing.flush();
        // The driving log records the move in the order MOVE, SWITCH, SPEED, ARRIVED.
        assertEquals(List.of("MOVE", "SWITCH", "SPEED", "ARRIVED"), DrivingLog.getInstance().getEntries()
                .stream().map(DrivingLogEntry::getCategory).toList());

        stub.contact(1002, 0);
        // The route move opens a dialog, which is confirmed with OK.
        javax.swing.SwingUtilities.invokeLater(() -> canvas.routeMoveBlock(block("North station")));
        testutil.Swing.click(shownDialog(), "OK");
        // Contact 1001 is freed as the train leaves North station. Contact 1003 then places it in
        // East, and contact 1002 stops it in South station.
        stub.contact(1001, 0);
        await("route speed", () -> stub.shows("loco.0x4006 speed=300"));
        stub.contact(1003, 1);
        await("passed East", () -> block("East").getFeedbackGuids().contains(train("Passenger").getFeedbackGuid()));
        stub.contact(1002, 1);
        await("stopped in South", () -> block("South station").getFeedbackGuids().contains(train("Passenger").getFeedbackGuid()));
        await("route speed 0", () -> stub.shows("loco.0x4006 speed=0"));
        station.stop();
    }

    @Test
    void turntableActionsSendTheirCommands() throws Exception {
        // The turntable placement is added and the project is set again so the canvas sees the new
        // track.
        project.getTrackPlacements().add(new ProjectTrackPlacement("t-turntable", "TT24", 2000, 0, 0));
        canvas.setProject(project, EXAMPLE);
        PlacedTrack turntable = placed("t-turntable");
        assertTrue(canvas.hasTurntableConnections(turntable));
        assertTrue(canvas.hasTurntable(turntable));
        assertFalse(canvas.hasTurntable(placed("t-north")));

        canvas.calibrateTurntable(turntable);
        // Calibrating, stepping counter-clockwise and toggling the lantern each send their own
        // accessory command, checked by address, position and current.
        await("calibrate", () -> stub.shows("accessory.0x30E2 position=1 current=1"));
        canvas.moveTurntableCounterClockwise(turntable);
        await("step", () -> stub.shows("accessory.0x30E1 position=0 current=1"));
        canvas.toggleTurntableLantern(turntable);
        await("lantern", () -> stub.shows("accessory.0x30E5 position=1 current=1"));
    }

    @Test
    void aTurntableConnectionIsAPathAcrossIt() throws Exception {
        // A turntable is placed between two single-track blocks, Left and Right, without any
        // explicit connections at first.
        project.getTrackPlacements().add(new ProjectTrackPlacement("t-turntable", "TT24", 2000, 0, 0));
        project.getTrackPlacements().add(new ProjectTrackPlacement("t-left", "S188", 1632, 0, 0));
        project.getTrackPlacements().add(new ProjectTrackPlacement("t-right", "S188", 2180, 0, 0));
        project.getBlockDefinitions().add(new BlockDefinition("b-left", "Left", BlockType.NORMAL, null,
                List.of(ref("t-left")), List.of()));
        project.getBlockDefinitions().add(new BlockDefinition("b-right", "Right", BlockType.NORMAL, null,
                List.of(ref("t-right")), List.of()));
        canvas.setProject(project, EXAMPLE);
        javax.swing.SwingUtilities.invokeLater(() -> canvas.openTurntableConnections(placed("t-turntable")));
        javax.swing.JDialog dialog = shownDialog();
        // T01=T13 pairs turntable connectors T01 and T13 as one path across it.
        testutil.Swing.onEdt(() -> { testutil.Swing.find(dialog, javax.swing.JTextField.class).get(0).setText("T01=T13"); return null; });
        testutil.Swing.click(dialog, "OK");
        await("connections", () -> project.getTrackPlacements().stream()
                .anyMatch(p -> p.getGuid().equals("t-turntable") && p.hasExplicitTurntableConnections()));

        LayoutGraph graph = new LayoutGraph(project, catalogue);
        // With explicit connections set, the graph exposes only the paired connectors T01 and T13.
        assertEquals(List.of("T01", "T13"), graph.placedTrack(ref("t-turntable")).getConnectors().stream()
                .map(c -> c.getId()).toList());
        LayoutGraph.Hop hop = graph.hops(block("Left"), true).get(0);
        assertEquals("Right", hop.block().getName());
        // The hop from Left to Right crosses the turntable as a single step from T13 to T01.
        assertEquals(List.of(new LayoutGraph.Step(ref("t-turntable"), "T13", "T01")), hop.steps());
    }

    @Test
    void bPowerMarkersNameTheBooster() {
        canvas.placeBPowerFeed(placed("t-north"));
        // Index 1 of the placements holds t-north in the example.
        ProjectTrackPlacement north = project.getTrackPlacements().get(1);
        assertEquals(TrackPowerMarkerType.B_POWER_FEED, north.getPowerMarkerType());
        // A B power feed marker stores booster uid 0x426F0001 and the booster name.
        assertEquals(0x426F0001, north.getPowerBoosterUid());
        assertEquals("Booster", north.getPowerBoosterName());

        canvas.placeBPowerIsolation(placed("t-north"));
        assertEquals(TrackPowerMarkerType.B_POWER_ISOLATION, project.getTrackPlacements().get(1).getPowerMarkerType());
        // Turning the marker into an isolation clears the booster uid, and removing the marker
        // leaves type NONE.
        assertNull(project.getTrackPlacements().get(1).getPowerBoosterUid());
        canvas.removePowerMarker(placed("t-north"));
        assertEquals(TrackPowerMarkerType.NONE, project.getTrackPlacements().get(1).getPowerMarkerType());
    }
}
