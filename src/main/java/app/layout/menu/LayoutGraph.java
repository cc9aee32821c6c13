package app.layout.menu;

import a.a.l.AccessoryDefinition;
import a.a.l.BlockDefinition;
import a.a.l.ElriVoProject;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import a.a.l.ProjectTrackPlacement;
import app.LayoutState;
import app.catalogue.TrackDefinition;
import app.catalogue.TrackType;
import app.geometry.PathUtils;
import app.track.TrackConnector;

import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The track plan of a project as geometry, in mm: every placed track (its catalogue connectors
 * turned by the placement's rotation and moved to its position) and flex track, which connectors
 * meet, the paths through each track and the ways a train can drive from block to block.
 */
final class LayoutGraph {

    /** Connectors closer than this meet. */
    static final double JOIN_TOLERANCE_MM = 3.0;

    /** One connector of one track. */
    record Key(LayoutElementRef ref, String connector) {
    }

    /** One track driven through: where it is entered and where it is left. */
    record Step(LayoutElementRef ref, String from, String to) {
    }

    /**
     * A block reached from another: the block, whether a train driving on leaves it by the end of
     * its track list, and the tracks between the two blocks.
     */
    record Hop(BlockDefinition block, boolean exitAtEnd, List<Step> steps) {
    }

    private final ElriVoProject project;
    private final Map<LayoutElementRef, PlacedTrack> placed = new LinkedHashMap<>();
    private final Map<LayoutElementRef, FlexTrack> flex = new LinkedHashMap<>();
    private final Map<LayoutElementRef, Map<String, Point2D.Double>> connectors = new LinkedHashMap<>();
    private final Map<Key, Key> partners = new HashMap<>();
    /** A turntable's connections, entry connector -> exit connector, as the project stores them. */
    private final Map<LayoutElementRef, Map<String, String>> turntablePaths = new HashMap<>();

    LayoutGraph(ElriVoProject project, Map<String, TrackDefinition> catalogue) {
        this.project = project;
        for (ProjectTrackPlacement p : project.getTrackPlacements()) {
            TrackDefinition definition = catalogue.get(p.getTrackId());
            if (definition == null) continue;
            LayoutElementRef ref = new LayoutElementRef(LayoutElementType.PLACED_TRACK, p.getGuid());
            // Every connector named in the connections keeps its own id on the track.
            Map<String, String> ownIds = null;
            if (p.hasExplicitTurntableConnections()) {
                turntablePaths.put(ref, p.getTurntableConnectorIds());
                ownIds = new LinkedHashMap<>();
                for (Map.Entry<String, String> c : p.getTurntableConnectorIds().entrySet()) {
                    ownIds.put(c.getKey(), c.getKey());
                    ownIds.put(c.getValue(), c.getValue());
                }
            }
            PlacedTrack track = new PlacedTrack(p.getGuid(), definition, p.getX(), p.getY(), p.getRotationDegrees(),
                    p.getHeightAMm(), p.getHeightBMm(), ownIds, null,
                    p.getPowerMarkerType(), p.getPowerBoosterUid(), p.getPowerBoosterName());
            placed.put(ref, track);
            Map<String, Point2D.Double> ends = new LinkedHashMap<>();
            for (TrackConnector c : track.getConnectors()) {
                ends.put(c.getId(), toWorld(track, c.getX(), c.getY()));
            }
            connectors.put(ref, ends);
        }
        for (FlexTrack f : project.getFlexTracks()) {
            LayoutElementRef ref = new LayoutElementRef(LayoutElementType.FLEX_TRACK, f.getGuid());
            flex.put(ref, f);
            Map<String, Point2D.Double> ends = new LinkedHashMap<>();
            ends.put("A", new Point2D.Double(f.getStartX(), f.getStartY()));
            ends.put("B", new Point2D.Double(f.getEndX(), f.getEndY()));
            connectors.put(ref, ends);
        }
        List<Key> keys = new ArrayList<>();
        connectors.forEach((ref, ends) -> ends.keySet().forEach(id -> keys.add(new Key(ref, id))));
        for (Key a : keys) {
            for (Key b : keys) {
                if (!a.ref().equals(b.ref()) && !partners.containsKey(a)
                        && point(a).distance(point(b)) <= JOIN_TOLERANCE_MM) {
                    partners.put(a, b);
                }
            }
        }
    }

    private static Point2D.Double toWorld(PlacedTrack track, double x, double y) {
        double r = Math.toRadians(track.getRotationDegrees());
        return new Point2D.Double(track.getX() + x * Math.cos(r) - y * Math.sin(r),
                track.getY() + x * Math.sin(r) + y * Math.cos(r));
    }

    Point2D.Double point(Key key) {
        return connectors.get(key.ref()).get(key.connector());
    }

    boolean contains(LayoutElementRef ref) {
        return connectors.containsKey(ref);
    }

    PlacedTrack placedTrack(LayoutElementRef ref) {
        return placed.get(ref);
    }

    FlexTrack flexTrack(LayoutElementRef ref) {
        return flex.get(ref);
    }

    Set<LayoutElementRef> elements() {
        return connectors.keySet();
    }

    // ---------- Paths through one track ----------

    /**
     * The connector pairs a train can drive between: a turnout's entry A with each exit, a
     * crossing's A-B and C-D (a double slip also A-D and C-B), a turntable's assigned connections,
     * a buffer stop none.
     */
    List<String[]> paths(LayoutElementRef ref) {
        PlacedTrack track = placed.get(ref);
        if (track == null) return List.<String[]>of(new String[] {"A", "B"});
        List<String[]> result = new ArrayList<>();
        switch (track.getDefinition().getType()) {
            case BUFFER_STOP -> { }
            case TURNOUT_LEFT, TURNOUT_RIGHT, CURVED_TURNOUT_LEFT, CURVED_TURNOUT_RIGHT, THREE_WAY -> {
                for (String id : connectors.get(ref).keySet()) {
                    if (!id.equals("A")) result.add(new String[] {"A", id});
                }
            }
            case CROSSING -> result.addAll(List.of(new String[] {"A", "B"}, new String[] {"C", "D"}));
            case DOUBLE_SLIP -> result.addAll(List.of(new String[] {"A", "B"}, new String[] {"C", "D"},
                    new String[] {"A", "D"}, new String[] {"C", "B"}));
            case TURNTABLE -> turntablePaths.getOrDefault(ref, Map.of()).forEach((entry, exit) -> {
                if (connectors.get(ref).containsKey(entry) && connectors.get(ref).containsKey(exit)) {
                    result.add(new String[] {entry, exit});
                }
            });
            default -> result.add(new String[] {"A", "B"});
        }
        return result;
    }

    /** The points along a path of a track, from one connector to the other. */
    List<Point2D.Double> polyline(LayoutElementRef ref, String from, String to) {
        List<Point2D.Double> points = new ArrayList<>();
        FlexTrack f = flex.get(ref);
        if (f != null) {
            double[] c1 = f.startControlPoint();
            double[] c2 = f.endControlPoint();
            for (int i = 0; i <= 24; i++) {
                double t = i / 24.0;
                double m = 1 - t;
                points.add(new Point2D.Double(
                        m * m * m * f.getStartX() + 3 * m * m * t * c1[0] + 3 * m * t * t * c2[0] + t * t * t * f.getEndX(),
                        m * m * m * f.getStartY() + 3 * m * m * t * c1[1] + 3 * m * t * t * c2[1] + t * t * t * f.getEndY()));
            }
            return "A".equals(from) ? points : PathUtils.reversePath(points);
        }
        PlacedTrack track = placed.get(ref);
        TrackDefinition definition = track.getDefinition();
        Map<String, Point2D.Double> ends = connectors.get(ref);
        if (definition.getType() == TrackType.CURVE && definition.getGeometry().hasRadius()) {
            double radius = definition.getGeometry().getRadius();
            double angle = Math.toRadians(definition.getGeometry().getAngle());
            for (int i = 0; i <= 12; i++) {
                double t = angle * i / 12;
                points.add(toWorld(track, radius * Math.sin(t), radius * (1 - Math.cos(t))));
            }
            return "A".equals(from) ? points : PathUtils.reversePath(points);
        }
        if (ends.size() == 1 && definition.getGeometry().hasLength()) {
            points.add(ends.get(from));
            points.add(toWorld(track, definition.getGeometry().getLength(), 0));
            return points;
        }
        points.add(ends.get(from));
        points.add(ends.get(to));
        return points;
    }

    /** The track's first path, from its first connector: the line distances are measured along. */
    List<Point2D.Double> mainLine(LayoutElementRef ref) {
        List<String[]> paths = paths(ref);
        String first = connectors.get(ref).keySet().iterator().next();
        return paths.isEmpty() ? polyline(ref, first, first) : polyline(ref, paths.get(0)[0], paths.get(0)[1]);
    }

    double length(LayoutElementRef ref) {
        FlexTrack f = flex.get(ref);
        return f != null ? f.arcLength() : PathUtils.pathLength(mainLine(ref));
    }

    /** Distance along the track's main line from its first connector to the point nearest (x, y). */
    double distanceAt(LayoutElementRef ref, double x, double y) {
        List<Point2D.Double> line = mainLine(ref);
        double best = Double.MAX_VALUE;
        double result = 0;
        double walked = 0;
        for (int i = 0; i + 1 < line.size(); i++) {
            Point2D.Double a = line.get(i);
            Point2D.Double b = line.get(i + 1);
            double segment = a.distance(b);
            double t = segment == 0 ? 0 : Math.max(0, Math.min(1,
                    ((x - a.x) * (b.x - a.x) + (y - a.y) * (b.y - a.y)) / (segment * segment)));
            Point2D.Double p = PathUtils.interpolate(a, b, t);
            if (p.distance(x, y) < best) {
                best = p.distance(x, y);
                result = walked + t * segment;
            }
            walked += segment;
        }
        return result;
    }

    /** Distance from (x, y) to the nearest point of any path of the track. */
    double distanceTo(LayoutElementRef ref, double x, double y) {
        double best = Double.MAX_VALUE;
        List<List<Point2D.Double>> lines = new ArrayList<>();
        paths(ref).forEach(path -> lines.add(polyline(ref, path[0], path[1])));
        if (lines.isEmpty()) lines.add(mainLine(ref));
        for (List<Point2D.Double> line : lines) {
            for (int i = 0; i + 1 < line.size(); i++) {
                java.awt.geom.Line2D.Double segment = new java.awt.geom.Line2D.Double(line.get(i), line.get(i + 1));
                best = Math.min(best, segment.ptSegDist(x, y));
            }
        }
        return best;
    }

    // ---------- Consistency ----------

    /**
     * Open connectors meet no other track (buffer stops aside); unreachable objects are feedbacks,
     * accessories and blocks that name a track the project lacks.
     */
    LayoutState state() {
        int open = 0;
        for (Map.Entry<LayoutElementRef, Map<String, Point2D.Double>> e : connectors.entrySet()) {
            PlacedTrack track = placed.get(e.getKey());
            if (track != null && track.getDefinition().getType() == TrackType.BUFFER_STOP) continue;
            for (String id : e.getValue().keySet()) {
                if (!partners.containsKey(new Key(e.getKey(), id))) open++;
            }
        }
        int unreachable = 0;
        for (FeedbackDefinition f : project.getFeedbackDefinitions()) {
            if (!connectors.keySet().containsAll(f.getElements())) unreachable++;
        }
        for (AccessoryDefinition a : project.getAccessoryDefinitions()) {
            if (a.getTrackRef() != null && !contains(a.getTrackRef())) unreachable++;
        }
        for (BlockDefinition b : project.getBlockDefinitions()) {
            if (!connectors.keySet().containsAll(b.getElements())) unreachable++;
        }
        return new LayoutState(open, unreachable);
    }

    // ---------- Driving ----------

    BlockDefinition blockOf(LayoutElementRef ref) {
        for (BlockDefinition block : project.getBlockDefinitions()) {
            if (block.getElements().contains(ref)) return block;
        }
        return null;
    }

    /**
     * The connector by which a train leaves the block at the end of its track list (or at the
     * start): on the outer track, the connector that does not meet the block's next track.
     */
    Key exit(BlockDefinition block, boolean atEnd) {
        List<LayoutElementRef> elements = block.getElements();
        if (elements.isEmpty()) return null;
        LayoutElementRef outer = elements.get(atEnd ? elements.size() - 1 : 0);
        List<String> ids = new ArrayList<>(connectors.getOrDefault(outer, Map.of()).keySet());
        if (elements.size() == 1) {
            return ids.size() < 2 ? null : new Key(outer, ids.get(atEnd ? 1 : 0));
        }
        LayoutElementRef inner = elements.get(atEnd ? elements.size() - 2 : 1);
        for (String id : ids) {
            Key partner = partners.get(new Key(outer, id));
            if (partner == null || !partner.ref().equals(inner)) return new Key(outer, id);
        }
        return null;
    }

    /** The blocks a train reaches next when it leaves the block on the given side, nearest first. */
    List<Hop> hops(BlockDefinition block, boolean exitAtEnd) {
        List<Hop> result = new ArrayList<>();
        Key start = exit(block, exitAtEnd);
        if (start == null) return result;
        Deque<Object[]> queue = new ArrayDeque<>();
        queue.add(new Object[] {start, List.<Step>of()});
        Set<Key> visited = new HashSet<>();
        Set<String> found = new HashSet<>();
        while (!queue.isEmpty()) {
            Object[] item = queue.poll();
            @SuppressWarnings("unchecked")
            List<Step> steps = (List<Step>) item[1];
            Key entry = partners.get((Key) item[0]);
            if (entry == null || !visited.add(entry)) continue;
            BlockDefinition reached = blockOf(entry.ref());
            if (reached == block) continue;
            if (reached != null) {
                boolean exitAtEndOfReached = !entry.equals(exit(reached, true));
                if (found.add(reached.getGuid() + exitAtEndOfReached)) {
                    result.add(new Hop(reached, exitAtEndOfReached, steps));
                }
                continue;
            }
            for (String[] path : paths(entry.ref())) {
                for (int i = 0; i < 2; i++) {
                    if (path[i].equals(entry.connector())) {
                        List<Step> next = new ArrayList<>(steps);
                        next.add(new Step(entry.ref(), path[i], path[1 - i]));
                        queue.add(new Object[] {new Key(entry.ref(), path[1 - i]), next});
                    }
                }
            }
        }
        return result;
    }

    /**
     * The shortest way, block by block, to every block (and the side it is left by) reachable from
     * a block left on the given side, in the order a breadth-first search finds them.
     */
    private Map<String, List<Hop>> ways(BlockDefinition from, boolean exitAtEnd) {
        Map<String, List<Hop>> ways = new LinkedHashMap<>();
        Deque<Hop> queue = new ArrayDeque<>();
        queue.add(new Hop(from, exitAtEnd, List.of()));
        ways.put(from.getGuid() + exitAtEnd, List.of());
        while (!queue.isEmpty()) {
            Hop current = queue.poll();
            for (Hop hop : hops(current.block(), current.exitAtEnd())) {
                if (ways.containsKey(hop.block().getGuid() + hop.exitAtEnd())) continue;
                List<Hop> way = new ArrayList<>(ways.get(current.block().getGuid() + current.exitAtEnd()));
                way.add(hop);
                ways.put(hop.block().getGuid() + hop.exitAtEnd(), way);
                queue.add(hop);
            }
        }
        return ways;
    }

    /** The shortest way to the destination; empty when it cannot be reached. */
    List<Hop> route(BlockDefinition from, boolean exitAtEnd, BlockDefinition destination) {
        for (List<Hop> way : ways(from, exitAtEnd).values()) {
            if (!way.isEmpty() && way.get(way.size() - 1).block() == destination) return way;
        }
        return List.of();
    }

    /** Every other block a route from the block, left on the given side, can reach. */
    List<BlockDefinition> reachable(BlockDefinition from, boolean exitAtEnd) {
        Set<BlockDefinition> reached = new HashSet<>();
        for (List<Hop> way : ways(from, exitAtEnd).values()) {
            if (!way.isEmpty()) reached.add(way.get(way.size() - 1).block());
        }
        return project.getBlockDefinitions().stream().filter(b -> b != from && reached.contains(b)).toList();
    }
}
