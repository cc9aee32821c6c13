/*
 * Runs SpeedTracker through one train's measurement cycle. recordCommand starts a measurement,
 * finishMeasurement closes it with a distance, and averageSpeed reads the result for a speed step.
 * save and load go through a moves file in ProjectIO.getMovesDir named after the project file
 * passed to open.
 */
package app.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a.a.l.ElriVoProject;
import a.a.l.ProjectIO;
import app.train.SimpleTrain;

import java.io.File;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class SpeedTrackerTest {

    @Test
    void measuresBetweenTwoFeedbackPassagesAndKeepsTheMovesFile() throws Exception {
        SimpleTrain train = new SimpleTrain("tr1", "Freight", "l1", "fb1", null, null);
        ElriVoProject project = new ElriVoProject();
        project.getTrains().add(train);
        SpeedTracker tracker = new SpeedTracker();
        tracker.open(project, new File("/somewhere/speed-test.xml"));

        tracker.recordCommand(train, 50, "FORWARD", true);
        // Finishing right after the command gives null. After the 1.1 s sleep the same call yields
        // a valid sample, so a measurement needs elapsed time.
        assertNull(tracker.finishMeasurement(train, "speed=50", "FORWARD", 600));
        Thread.sleep(1100);
        SpeedSample sample = tracker.finishMeasurement(train, "speed=50", "FORWARD", 600);
        assertTrue(sample.isValid());
        double rate = tracker.averageSpeed(train, 50);
        assertTrue(rate > 400 && rate < 560, "rate " + rate);
        assertNull(tracker.averageSpeed(train, 60));

        tracker.recordCommand(train, 70, "FORWARD", true);
        // The last command was 70 but the finish reports speed=50, so the sample is kept as
        // invalid with reason command-changed.
        SpeedSample changed = tracker.finishMeasurement(train, "speed=50", "FORWARD", 150);
        assertFalse(changed.isValid());
        assertEquals("command-changed", changed.getReason());

        tracker.save();
        File movesFile = new File(ProjectIO.getMovesDir(), "speed-test.moves.properties");
        assertTrue(movesFile.isFile());

        MeasurementStore calibration = new MeasurementStore();
        for (int speed : new int[] {50, 75, 100}) {
            for (int i = 0; i < 3; i++) {
                calibration.add(new SpeedSample(null, "tr1", "Freight", "fb1", "speed=" + speed, "FORWARD",
                        "speed=" + speed, "FORWARD", 1000, 2000, speed, null, true, null,
                        Instant.parse("2026-01-01T10:00:00Z"), null));
            }
        }
        // The file is rewritten behind the tracker's back; isCalibrated stays false until load
        // reads the three samples at each of 50, 75 and 100.
        new MeasurementFileStore().write(calibration, movesFile);
        assertFalse(tracker.isCalibrated(train));
        tracker.load();
        assertTrue(tracker.isCalibrated(train));
        SpeedSample loaded = tracker.getMeasurements("tr1").get(0);
        SpeedSample written = calibration.getMeasurements("tr1").get(0);
        assertEquals(written.getId(), loaded.getId());
        assertEquals(written.getStartedAt(), loaded.getStartedAt());
        // The file round trip keeps the id and start time, but the loaded sample has no finish
        // time and no recorded direction.
        assertNull(loaded.getFinishedAt());
        assertNull(loaded.getRecordedDirection());
        assertEquals(500.0, tracker.averageSpeed(train, 75));
        assertNotNull(tracker.getCommand("tr1"));
    }
}
