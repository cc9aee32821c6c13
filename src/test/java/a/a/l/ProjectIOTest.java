/*
 * Checks that ProjectIO writes a project to XML and reads it back without loss, and that a file
 * holding no project is refused with its path in the error message. sampleProject fills
 * placements, flex tracks, feedbacks, blocks, accessories, a locomotive, a train and a queued
 * move. These items refer to each other by guid: feedback fb1 and block b1 point at t1 and f1,
 * train tr1 uses l1 and fb1, and the move uses tr1 and b1.
 */
package a.a.l;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.layout.menu.FlexTrack;
import app.rail.blocks.BlockType;
import app.train.SimpleTrain;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectIOTest {

    /**
     * Shared refs let the feedback, the block and the accessory point at the same track elements.
     */
    private static final LayoutElementRef TRACK = new LayoutElementRef(LayoutElementType.PLACED_TRACK, "t1");
    private static final LayoutElementRef FLEX = new LayoutElementRef(LayoutElementType.FLEX_TRACK, "f1");

    static ElriVoProject sampleProject() {
        ElriVoProject p = new ElriVoProject();
        // t1 uses the long constructor with a turntable override map, a connector set, a power
        // marker type, a numeric id and a label. t2 uses the short form, so a read must tell
        // explicit turntable connections from absent ones.
        p.getTrackPlacements().add(new ProjectTrackPlacement("t1", "TT24", 10, -20, 45.5, 1.5, 2.5,
                Map.of("T01", "T05"), Set.of("T05"), TrackPowerMarkerType.B_POWER_FEED, 0x426F0001, "Booster 1"));
        p.getTrackPlacements().add(new ProjectTrackPlacement("t2", "S188", 0, 0, 0));
        p.getFlexTracks().add(new FlexTrack("f1", 1.25, 2, 90, 300, 40.5, 270, 0.4, 3, 4));
        p.getFeedbackDefinitions().add(new FeedbackDefinition("fb1", "North", true, 1, 1, 1, true, true,
                List.of(TRACK, FLEX)));
        BlockDefinition block = new BlockDefinition("b1", "North", BlockType.STATION, BlockDefinition.REVERSE,
                List.of(TRACK, FLEX), List.of("fb1"));
        // A fractional offset on the flex track checks that position values keep their decimals.
        block.setPosition(BlockDefinition.PositionKind.REVERSE_BRAKE, new BlockDefinition.Position(FLEX, 12.75));
        p.getBlockDefinitions().add(block);
        p.getAccessoryDefinitions().add(new AccessoryDefinition("a1", "W1", AccessoryType.TURNOUT, 5,
                AccessoryProtocol.MM, AccessoryState.DIVERGING, TRACK));
        // a2 has a null address, protocol, state and element, so the file must store and restore
        // their absence.
        p.getAccessoryDefinitions().add(new AccessoryDefinition("a2", "Fixed", AccessoryType.CROSSING, null, null,
                null, null));
        // The type is set through withLocomotiveType after construction, so the written file must
        // carry the type of the copy.
        p.getLocomotives().add(new Locomotive("l1", "BR 89", "dampf", "H0", "A", "+", "vor", "mfx", "dec", "brand",
                "123", "cs3", 3, "mfx", 126, 11.5, "br89.png", 2, 0x4006, "BR 89 005", "icon", 120, 0, 50, true,
                0x7fff1234, "mfx", 115, 15, 25, List.of(new LocomotiveFunction(0, "Light", "LIGHT", 1, 1),
                        new LocomotiveFunction(7, null, null, null, null)), "steam")
                .withLocomotiveType(LocomotiveType.STEAM));
        p.getTrains().add(new SimpleTrain("tr1", "Freight", "l1", "fb1", "speed=50", "FORWARD"));
        // The queued move is filled through setters, and its route names b2, which has no block in
        // the project, so route guids are kept as text rather than resolved.
        ProjectQueuedTrainMove move = new ProjectQueuedTrainMove();
        move.setTrainGuid("tr1");
        move.setSourceBlockGuid("b1");
        move.setFinalDestinationBlockGuid("b2");
        move.setSelectedSpeed(80);
        move.setRecycleAtFinalStation(true);
        move.setActiveRouteBlockGuids(List.of("b1", "b2"));
        move.setCurrentRouteIndex(1);
        p.getQueuedTrainMoves().add(move);
        return p;
    }

    @Test
    void writtenProjectReadsBackEqualInEveryPart(@TempDir Path dir) throws Exception {
        File first = dir.resolve("loop.xml").toFile();
        File second = dir.resolve("again.xml").toFile();
        // Write, read and write again: equal text in both files shows that no field is dropped or
        // reordered on the way through the reader.
        ProjectIO.write(sampleProject(), first);
        ElriVoProject read = ProjectIO.read(first);
        ProjectIO.write(read, second);

        assertEquals(Files.readString(first.toPath()), Files.readString(second.toPath()));
        assertEquals(Map.of("T01", "T05"), read.getTrackPlacements().get(0).getTurntableConnectorIds());
        // t2 was built without overrides and reads back without explicit turntable connections.
        assertTrue(!read.getTrackPlacements().get(1).hasExplicitTurntableConnections());
        assertEquals(new BlockDefinition.Position(FLEX, 12.75),
                read.getBlockDefinitions().get(0).getPosition(BlockDefinition.PositionKind.REVERSE_BRAKE));
        assertNull(read.getAccessoryDefinitions().get(1).getAddress());
        assertEquals(LocomotiveType.STEAM, read.getLocomotives().get(0).getLocomotiveType());
        // F7 has only null fields and is written as just F7.
        assertEquals("[F0:name=Light:functionType=LIGHT:type=1:value=1, F7]",
                read.getLocomotives().get(0).functionsSummary());
        assertEquals(List.of("b1", "b2"), read.getQueuedTrainMoves().get(0).getActiveRouteBlockGuids());
    }

    @Test
    void aFileThatIsNoProjectIsRefusedWithItsName(@TempDir Path dir) throws Exception {
        // One file is XML with a different root element and one is not XML at all; both must throw
        // an IOException whose message contains the file path.
        Path other = Files.writeString(dir.resolve("notes.xml"), "<notes/>");
        Path text = Files.writeString(dir.resolve("notes.txt"), "hello");
        assertTrue(assertThrows(IOException.class, () -> ProjectIO.read(other.toFile())).getMessage()
                .contains(other.toString()));
        assertTrue(assertThrows(IOException.class, () -> ProjectIO.read(text.toFile())).getMessage()
                .contains(text.toString()));
    }
}
