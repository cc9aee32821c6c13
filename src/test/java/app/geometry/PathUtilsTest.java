/*
 * Checks polyline helpers on a path of two segments: joining paths, measuring length, truncating
 * at a distance, reversing, and interpolating between two points.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PathUtilsTest {

    private static Point2D.Double p(double x, double y) {
        return new Point2D.Double(x, y);
    }

    @Test
    void measuresJoinsAndTruncatesPaths() {
        List<Point2D.Double> path = new ArrayList<>(List.of(p(0, 0), p(3, 4)));
        // The appended part starts at the current end point (3, 4), which appendPath does not add
        // twice.
        PathUtils.appendPath(path, List.of(p(3, 4), p(3, 10)));
        assertEquals(List.of(p(0, 0), p(3, 4), p(3, 10)), path);
        // The segment lengths 5 and 6 add up to 11.
        assertEquals(11.0, PathUtils.pathLength(path), 1e-9);

        // Cutting at 8 keeps the whole first segment of 5 and 3 of the second, ending at (3, 7).
        // Cutting at 2.5 ends halfway along the first segment, and cutting at 0 returns null
        // instead of a path.
        assertEquals(List.of(p(0, 0), p(3, 4), p(3, 7)), PathUtils.truncatePath(path, 8.0));
        assertEquals(List.of(p(0, 0), p(1.5, 2.0)), PathUtils.truncatePath(path, 2.5));
        assertNull(PathUtils.truncatePath(path, 0.0));
        assertEquals(List.of(p(3, 10), p(3, 4), p(0, 0)), PathUtils.reversePath(path));
        // A factor of 1.5, which lies past the end of the segment, gives the end point (3, 4).
        assertEquals(p(3, 4), PathUtils.interpolate(p(0, 0), p(3, 4), 1.5));
    }
}
