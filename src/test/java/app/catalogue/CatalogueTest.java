/*
 * Checks the bundled H0 rail catalogue and code built on it: connector geometry, the check of
 * imported block lengths against catalogue compositions, turntable connector overrides on a placed
 * track, and flex track arc length. bundled reads the catalogue from a path relative to the
 * working directory, so these tests need the project root as their working directory.
 */
package app.catalogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.layout.menu.FlexTrack;
import app.layout.menu.PlacedTrack;
import app.tcd.CompositionEntry;
import app.tcd.TcdCatalogueChecker;
import app.tcd.TcdImportModel;
import app.tcd.TrackBlock;
import app.tcd.ValidationReport;
import app.track.TrackConnector;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CatalogueTest {

    static RailCatalogue bundled() throws Exception {
        return RailCatalogue.read(new File("src/main/resources/catalogues/elrivo-h0.xml"));
    }

    /**
     * A missing id makes orElseThrow throw NoSuchElementException, which fails the test.
     */
    static TrackDefinition track(RailCatalogue catalogue, String id) {
        return catalogue.getTracks().stream().filter(t -> t.getId().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void readsTheBundledCatalogue() throws Exception {
        RailCatalogue catalogue = bundled();
        assertEquals("H0", catalogue.getScale());
        // The catalogue holds exactly one track for each TrackType value.
        assertEquals(TrackType.values().length, catalogue.getTracks().size());
        TrackDefinition curve = track(catalogue, "C360-30");
        assertEquals(360.0, curve.getGeometry().getRadius());
        // These values match a 30 degree arc of radius 360: x = 360 × sin 30° = 180 and y = 360 ×
        // (1 − cos 30°) ≈ 48.23.
        TrackConnector end = curve.getConnectors().get(1);
        assertEquals(180.0, end.getX(), 0.01);
        assertEquals(48.23, end.getY(), 0.01);
        assertEquals(List.of("A", "B", "C"), track(catalogue, "TR24").getConnectors().stream()
                .map(TrackConnector::getId).toList());
    }

    @Test
    void checksBlockLengthsAgainstTheCatalogue() throws Exception {
        TcdImportModel model = new TcdImportModel();
        model.setRootElement("layout");
        // North sums two S188 to 377 mm against 395; South sums two C360-30 to 377 mm against 300
        // and has a blank direction; West references an unknown id.
        model.addBlock(new TrackBlock("North", "forward", 395, List.of(new CompositionEntry("S188", 2))));
        model.addBlock(new TrackBlock("South", "", 300, List.of(new CompositionEntry("C360-30", 2))));
        model.addBlock(new TrackBlock("West", "forward", 100, List.of(new CompositionEntry("NOPE", 1))));

        ValidationReport report = TcdCatalogueChecker.buildReport(model, bundled());

        // Deviation is measured against the block's stated length: (395 − 377) / 395 ≈ 4.6%
        // passes, while (377 − 300) / 300 ≈ 25.7% fails.
        assertTrue(report.getInfos().contains("Block 'North' composition length 377 mm matches iTrain block length 395 mm within 5%."));
        assertTrue(report.getInfos().contains("Catalogue contains turntable (TURNTABLE)"));
        // Problems keep block order, and South yields two problems: the missing direction and the
        // length.
        assertEquals(List.of("Block 'South' has no iTrain driving direction.",
                "Block 'South' composition length 377 mm differs from iTrain block length 300 mm by 25.7%; allowed tolerance is 5%.",
                "Block 'West' composition references unknown catalogue item 'NOPE'."), report.getProblems());
        // A null catalogue gives a single problem instead of throwing.
        assertEquals(List.of("No ElriVo catalogue loaded."), TcdCatalogueChecker.buildReport(model, null).getProblems());
        // The summary prints (null) for the unset source file but null for the unset version, and
        // counts the three added blocks.
        assertEquals("TCD import summary\n==================\nSource file     : (null)\nRoot element    : layout\n"
                + "Version         : null\nFeedbacks       : 0\nBlocks          : 3\nAccessories     : 0\n"
                + "Locomotives     : 0\nLayout items    : 0\n", model.buildSummary());
    }

    @Test
    void turntableConnectorsFollowTheOverrides() throws Exception {
        TrackDefinition turntable = track(bundled(), "TT24");
        // A LinkedHashMap keeps insertion order, which the resulting connector order follows.
        Map<String, String> overrides = new LinkedHashMap<>();
        overrides.put("T01", "");
        overrides.put("A", "T05");
        overrides.put("T03", "T07");

        List<TrackConnector> connectors = new PlacedTrack("p", turntable, 0, 0, 0, 0, 0, overrides).getConnectors();

        // With overrides, only the non-empty values T05 and T07 remain as connectors, in map
        // order; T01, mapped to an empty value, adds none.
        assertEquals(List.of("T05", "T07"), connectors.stream().map(TrackConnector::getId).toList());
        assertEquals(180.0, connectors.get(0).getX(), 0.01);
        // Without overrides the turntable keeps all 24 connectors.
        assertEquals(24, new PlacedTrack("p", turntable, 0, 0, 0).getConnectors().size());
        // On an ordinary track the same overrides change nothing, and S188 keeps its 2 connectors.
        assertEquals(2, new PlacedTrack("p", track(bundled(), "S188"), 0, 0, -90, 0, 0, overrides).getConnectors().size());
    }

    @Test
    void flexTrackLengthFollowsItsCurve() {
        // The first shape measures exactly 100; the second, with different fifth and sixth
        // arguments, curves and must measure between 150 and 165.
        assertEquals(100.0, new FlexTrack(0, 0, 0, 100, 0, 180, 0.5).arcLength(), 1e-9);
        double bend = new FlexTrack(0, 0, 0, 100, 100, 270, 0.5).arcLength();
        assertTrue(bend > 150 && bend < 165, "length " + bend);
        // With PlacedTrack's ready flag cleared, the first shape must still measure 100, and the
        // finally block sets it back for later tests.
        PlacedTrack.setReady(false);
        try {
            assertEquals(100.0, new FlexTrack(0, 0, 0, 100, 0, 180, 0.5).arcLength(), 1e-9);
        } finally {
            PlacedTrack.setReady(true);
        }
    }
}
