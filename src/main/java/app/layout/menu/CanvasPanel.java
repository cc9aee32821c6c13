/*
 * Shows a project's track plan and turns right clicks, feedback reports and monitor buttons into
 * edits of that project and into commands for the command station. setProject loads the catalogue
 * pieces and the speed measurements, and layoutChanged builds the LayoutGraph that painting,
 * picking and route finding all read. Every feedback report is checked against the running moves,
 * and arrive either passes a move on to its next hop, ends it, or turns it round for another
 * cycle. A block counts as reserved while any entry in the moves map names it, so that map alone
 * decides what is drawn orange and what other moves may use. Queueing, aborting and releasing all
 * work by changing or removing those entries, and each change is followed by a repaint or a
 * rebuilt graph.
 */
package app.layout.menu;

import a.a.d.CommandStation;
import a.a.d.CommandStationBooster;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryState;
import a.a.l.AccessoryType;
import a.a.l.BlockDefinition;
import a.a.l.BlockDefinition.PositionKind;
import a.a.l.ElriVoProject;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import a.a.l.Locomotive;
import a.a.l.ProjectQueuedTrainMove;
import a.a.l.ProjectTrackPlacement;
import a.a.l.TrackPowerMarkerType;
import app.LayoutState;
import app.catalogue.RailCatalogue;
import app.catalogue.TrackDefinition;
import app.catalogue.TrackType;
import app.elrivo.home.ElriVoHome;
import app.locale.Messages;
import app.monitor.DrivingLog;
import app.monitor.FeedbackListener;
import app.monitor.SpeedTracker;
import app.train.SimpleTrain;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The track plan of the open project, drawn from the track catalogue, and the actions of its
 * context menus on the project and the connected command station. It follows the occupied
 * feedbacks and blocks of a FeedbackMonitor and drives the train moves it starts: a move reserves
 * its blocks, switches the turnouts on its way, sets the locomotive's direction and speed, and
 * stops the locomotive once the destination block reports occupied. It measures the trains'
 * speeds between two blocks with a SpeedTracker kept in the project's moves file, and gives the
 * train monitor its rows and operations.
 */
public class CanvasPanel extends JPanel implements PopupMenus.MenuActions, FeedbackListener {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(CanvasPanel.class);

    /** Speed (0-1000, the command station's scale) of a move started from the menu. */
    static final int MOVE_SPEED = 300;
    /**
     * Pulse length passed as the last argument of every pulseAccessory call made by
     * setAccessoryState.
     */
    private static final int PULSE_MS = 200;
    /**
     * Pick radius in screen pixels. showMenuAt divides it by the current scale to get a model
     * distance, so at a scale of 0.5 a track up to 16 model units away can still be picked.
     */
    private static final double PICK_PIXELS = 8;
    /**
     * Blank border, in pixels, that fitToPanel and screen keep on every side of the drawing.
     */
    private static final int MARGIN = 40;

    /**
     * Opened only from showMenuAt, with either the placed-track menu or the flex-track menu.
     */
    private final PopupMenus popupMenus = new PopupMenus(this, this);
    /**
     * Moves keyed by train id, so a train has at most one. The LinkedHashMap keeps insertion order
     * for the monitor rows. Entries stay after a stop or an abort, until arrive, releaseTrain or
     * queueAllTrains removes them, and for that whole time they keep their blocks reserved.
     */
    private final Map<String, TrainMove> moves = new LinkedHashMap<>();
    /**
     * setProject reopens it on each project's file, so measurements from one project do not leak
     * into another.
     */
    private final SpeedTracker speedTracker = new SpeedTracker();
    /**
     * onFeedbackChange replaces both sets as a whole. They start empty so that painting and isFree
     * work before the first report arrives.
     */
    private Set<String> occupiedFeedbacks = Set.of();
    private Set<String> occupiedBlocks = Set.of();
    private ElriVoProject project;
    private CommandStation station;
    /**
     * Maps a track id to its definition. When the same id appears in several catalogue files, the
     * first file read keeps it.
     */
    private Map<String, TrackDefinition> catalogue = new HashMap<>();
    /**
     * Null while no project is open. layoutChanged rebuilds it after any edit that changes tracks,
     * blocks, feedbacks or placements.
     */
    private LayoutGraph graph;
    /**
     * Scale and offsets are recomputed by fitToPanel before each paint and each right click;
     * screen and the inverse mapping in showMenuAt depend on them being current.
     */
    private double scale = 1;
    private double minX;
    private double minY;

    public CanvasPanel() {
        setBackground(Color.WHITE);
        // Both press and release are checked because, on some platforms, Swing reports the popup
        // trigger on the press and on others on the release.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) showMenuAt(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) showMenuAt(e);
            }
        });
    }

    /** Shows the project, with the pieces of every catalogue in the home's catalogues folder. */
    public void setProject(ElriVoProject project, File projectFile) {
        this.project = project;
        catalogue = new HashMap<>();
        // listFiles returns null when the folder is missing or cannot be read; the loop below then
        // walks an empty array.
        File[] files = ElriVoHome.getCataloguesDir().listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            try {
                for (TrackDefinition track : RailCatalogue.read(file).getTracks()) {
                    // putIfAbsent makes the first file that lists an id win. listFiles gives no
                    // guaranteed order, so with duplicate ids the winner can vary.
                    catalogue.putIfAbsent(track.getId(), track);
                }
            } catch (Exception e) {
                log.warn("[RK-CANVAS] catalogue not read: {}", file, e);
            }
        }
        // Moves refer to the previous project's trains and blocks, so they are dropped before the
        // new project is shown.
        moves.clear();
        // open must come before load. A failed load is only logged, and the layout is still shown.
        speedTracker.open(project, projectFile);
        try {
            speedTracker.load();
        } catch (Exception e) {
            log.warn("[RK-CANVAS] speed measurements not read", e);
        }
        // Comes last because the graph is built from the catalogue filled above.
        layoutChanged();
    }

    public void setCommandStation(CommandStation station) {
        // A null station hides nothing but makes canMoveTrain false and paints the no-station
        // hint.
        this.station = station;
        repaint();
    }

    private void layoutChanged() {
        // Building the graph needs both the project and the catalogue; with no project,
        // paintComponent and showMenuAt return early.
        graph = project == null ? null : new LayoutGraph(project, catalogue);
        repaint();
    }

    // ---------- Drawing ----------

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (graph == null) return;
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Refitting on every paint makes the plan follow any resize of the panel.
        fitToPanel();
        // Computed once per paint, not once per element, since reservedBlocks builds a new set on
        // each call.
        Set<String> reserved = reservedBlocks();
        for (LayoutElementRef ref : graph.elements()) {
            BlockDefinition block = graph.blockOf(ref);
            Color color = Color.GRAY;
            if (block != null) {
                // Colour priority: occupied (red) beats reserved (orange), which beats a free
                // block (blue). Tracks in no block stay grey and are drawn thinner, 3 instead of
                // 5.
                color = occupiedBlocks.contains(block.getGuid()) ? Color.RED
                        : reserved.contains(block.getGuid()) ? Color.ORANGE : new Color(0, 70, 160);
            }
            g2.setColor(color);
            g2.setStroke(new BasicStroke(block == null ? 3f : 5f));
            List<String[]> paths = graph.paths(ref);
            // Elements with no connector paths are drawn along their main line. Otherwise each
            // path from connector path[0] to path[1] is drawn, so a turnout shows, for example,
            // both A-B and A-C.
            if (paths.isEmpty()) g2.draw(toScreen(graph.mainLine(ref)));
            for (String[] path : paths) {
                g2.draw(toScreen(graph.polyline(ref, path[0], path[1])));
            }
            PlacedTrack track = graph.placedTrack(ref);
            if (track != null && track.hasPowerMarker()) {
                // The power marker is a 12 pixel dot centred on the first point of the track's
                // main line: green for a feed, black for anything else.
                Point2D.Double p = screen(graph.mainLine(ref).get(0));
                g2.setColor(track.isPowerFeed() ? new Color(0, 150, 0) : Color.BLACK);
                g2.fillOval((int) p.x - 6, (int) p.y - 6, 12, 12);
            }
        }
        g2.setColor(Color.DARK_GRAY);
        // An accessory label sits beside the first point of its track. An accessory with no state
        // shows its name and an empty state.
        for (AccessoryDefinition accessory : project.getAccessoryDefinitions()) {
            if (accessory.getTrackRef() != null && graph.contains(accessory.getTrackRef())) {
                Point2D.Double p = screen(graph.mainLine(accessory.getTrackRef()).get(0));
                g2.drawString(accessory.getName() + " " + (accessory.getState() == null ? "" : accessory.getState()),
                        (int) p.x + 6, (int) p.y - 8);
            }
        }
        for (BlockDefinition block : project.getBlockDefinitions()) {
            // Blocks with no tracks, or whose first track is not in the graph (for example, its
            // catalogue piece is missing), get no label.
            if (block.getElements().isEmpty() || !graph.contains(block.getElements().get(0))) continue;
            List<Point2D.Double> line = graph.mainLine(block.getElements().get(0));
            // The label sits at the middle point of the first track's main line; with 5 points
            // that is index 2. The arrow shows the block's direction, "<" when reversed.
            Point2D.Double p = screen(line.get(line.size() / 2));
            g2.setColor(Color.BLACK);
            g2.drawString(block.getName() + (block.isReversed() ? " <" : " >"), (int) p.x + 8, (int) p.y + 16);
            // The train standing in the block is named on a second line, 14 pixels lower.
            SimpleTrain train = trainIn(block);
            if (train != null) {
                g2.setColor(new Color(0, 120, 0));
                g2.drawString(train.getName() + ("REVERSE".equals(train.getDirection()) ? " (reverse)" : ""),
                        (int) p.x + 8, (int) p.y + 30);
            }
        }
        if (station == null) {
            g2.setColor(Color.GRAY);
            g2.drawString(Messages.get("status.noStation"), 10, getHeight() - 10);
        }
    }

    /**
     * Takes the bounding box of all main-line points and picks the largest scale that fits it
     * inside the panel minus the margins. Example: a 1000 by 500 box in an 880 by 480 panel gives
     * min((880-80)/1000, (480-80)/500) = 0.8.
     */
    private void fitToPanel() {
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        minX = Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        for (LayoutElementRef ref : graph.elements()) {
            for (Point2D.Double p : graph.mainLine(ref)) {
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
            }
        }
        // A width or height of at least 1 avoids dividing by zero when all points share an x or a
        // y.
        double width = Math.max(1, maxX - minX);
        double height = Math.max(1, maxY - minY);
        // The floor of 0.01 keeps a panel smaller than its margins from giving a zero or negative
        // scale.
        scale = Math.max(0.01, Math.min((getWidth() - 2.0 * MARGIN) / width, (getHeight() - 2.0 * MARGIN) / height));
    }

    private Point2D.Double screen(Point2D.Double model) {
        // Model to screen. showMenuAt applies the inverse, model = min + (pixel - MARGIN) / scale.
        return new Point2D.Double(MARGIN + (model.x - minX) * scale, MARGIN + (model.y - minY) * scale);
    }

    private Path2D.Double toScreen(List<Point2D.Double> line) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < line.size(); i++) {
            Point2D.Double p = screen(line.get(i));
            // Each line starts a new subpath, so separate main lines are never joined to each
            // other.
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        return path;
    }

    /** Opens the menu of the placed or flex track nearest to a right click, within a few pixels. */
    private void showMenuAt(MouseEvent e) {
        if (graph == null) return;
        fitToPanel();
        // Example: with scale 0.8 and minX 0, a click at x = 120 maps to model x (120 - 40) / 0.8
        // = 100.
        double modelX = minX + (e.getX() - MARGIN) / scale;
        double modelY = minY + (e.getY() - MARGIN) / scale;
        LayoutElementRef nearest = null;
        // The search starts with the pick radius in model units. The <= test lets a later element
        // at an equal distance win a tie.
        double best = PICK_PIXELS / scale;
        for (LayoutElementRef ref : graph.elements()) {
            double distance = graph.distanceTo(ref, modelX, modelY);
            if (distance <= best) {
                best = distance;
                nearest = ref;
            }
        }
        if (nearest == null) return;
        // Only two kinds are told apart: anything that is not a placed track is treated as a flex
        // track.
        if (nearest.type() == LayoutElementType.PLACED_TRACK) {
            // Model coordinates are cut to ints, matching the int parameters of
            // getDistanceAtPoint, which the position menu entries use.
            popupMenus.showPlacedTrackMenu(graph.placedTrack(nearest), e.getX(), e.getY(), (int) modelX, (int) modelY);
        } else {
            popupMenus.showFlexTrackMenu(graph.flexTrack(nearest), e.getX(), e.getY(), (int) modelX, (int) modelY);
        }
    }

    // ---------- Feedback ----------

    @Override
    public void onFeedbackChange(Set<String> feedbackGuids, Set<String> blockGuids) {
        // The given sets are stored as they are, not copied. Painting and isFree read them until
        // the next report.
        occupiedFeedbacks = feedbackGuids;
        occupiedBlocks = blockGuids;
        // Iterates over a copy because arrive can remove the move from the map, which would
        // otherwise fail the iteration.
        for (TrainMove move : new ArrayList<>(moves.values())) {
            // Only running moves advance. A stopped move whose next block becomes occupied stays
            // where it is.
            if (move.state == TrainMove.State.RUNNING && blockGuids.contains(move.next().block().getGuid())) {
                arrive(move);
            }
        }
        repaint();
    }

    // ---------- Helpers on the project ----------

    private static LayoutElementRef ref(PlacedTrack track) {
        return new LayoutElementRef(LayoutElementType.PLACED_TRACK, track.getGuid());
    }

    private static LayoutElementRef ref(FlexTrack track) {
        return new LayoutElementRef(LayoutElementType.FLEX_TRACK, track.getGuid());
    }

    /**
     * A train belongs to a block when its feedback guid is one of the block's feedbacks. If
     * several match, the first train in project order is returned.
     */
    private SimpleTrain trainIn(BlockDefinition block) {
        for (SimpleTrain train : project.getTrains()) {
            if (train.getFeedbackGuid() != null && block.getFeedbackGuids().contains(train.getFeedbackGuid())) {
                return train;
            }
        }
        return null;
    }

    /**
     * Linear search by guid; returns null for an unknown guid.
     */
    private FeedbackDefinition feedback(String guid) {
        for (FeedbackDefinition fb : project.getFeedbackDefinitions()) {
            if (fb.getGuid().equals(guid)) return fb;
        }
        return null;
    }

    private Locomotive locomotiveOf(SimpleTrain train) {
        for (Locomotive locomotive : project.getLocomotives()) {
            if (locomotive.getGuid().equals(train.getLocomotiveGuid())) return locomotive;
        }
        return null;
    }

    /**
     * Only a RUNNING move counts. Stopped, aborted and unknown trains are not moving, so they may
     * be reversed or removed.
     */
    private boolean isMoving(SimpleTrain train) {
        TrainMove move = train == null ? null : moves.get(train.getId());
        return move != null && move.state == TrainMove.State.RUNNING;
    }

    /**
     * Collects the reservations of every move in the map, including stopped and aborted ones,
     * which therefore keep blocking other moves until they are released.
     */
    private Set<String> reservedBlocks() {
        Set<String> reserved = new HashSet<>();
        for (TrainMove move : moves.values()) {
            reserved.addAll(move.reserved);
        }
        return reserved;
    }

    /** True while a train stands on the track: on a feedback naming it or in a block holding it. */
    private boolean trainStandsOn(LayoutElementRef ref) {
        // Trains with no feedback, or with a feedback guid that no definition matches, are
        // skipped.
        for (SimpleTrain train : project.getTrains()) {
            FeedbackDefinition fb = train.getFeedbackGuid() == null ? null : feedback(train.getFeedbackGuid());
            if (fb == null) continue;
            if (fb.getElements().contains(ref)) return true;
            BlockDefinition block = getBlockForFeedback(fb);
            if (block != null && block.getElements().contains(ref)) return true;
        }
        return false;
    }

    private void log(SimpleTrain train, String category, String message) {
        // Entries not tied to a train, such as switching, are logged under "LAYOUT".
        DrivingLog.getInstance().log(train == null ? "LAYOUT" : train.getName(), category, message);
    }

    private void showFields(String title, String text) {
        // Shown as read-only text inside a scroll pane, so long values can be scrolled and copied
        // but not edited.
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        JOptionPane.showMessageDialog(this, new JScrollPane(area), title, JOptionPane.INFORMATION_MESSAGE);
    }

    // ---------- Properties ----------

    @Override
    public void openTrackProperties(PlacedTrack track) {
        TrackDefinition definition = track.getDefinition();
        LayoutElementRef ref = ref(track);
        // The length comes from the graph, rounded to whole millimetres. The booster line shows
        // the track's label, or "-" when it has none.
        showFields(Messages.get("context.properties"), "guid=" + track.getGuid() + "\ntrack=" + definition.getId()
                + "\ntype=" + definition.getType() + "\nx=" + track.getX() + "\ny=" + track.getY()
                + "\nrotation=" + track.getRotationDegrees() + "\nlength=" + Math.round(graph.length(ref))
                + " mm\nconnectors=" + track.getConnectors().stream().map(c -> c.getId()).toList()
                + "\npowerMarker=" + track.getPowerMarkerType() + "\nbooster=" + Objects.toString(track.getLabel(), "-"));
    }

    @Override
    public void openFlexTrackProperties(FlexTrack flexTrack) {
        showFields(Messages.get("context.properties"), "guid=" + flexTrack.getGuid() + "\nstart=("
                + flexTrack.getStartX() + ", " + flexTrack.getStartY() + ") " + flexTrack.getStartAngleDeg()
                + "\nend=(" + flexTrack.getEndX() + ", " + flexTrack.getEndY() + ") " + flexTrack.getEndAngleDeg()
                + "\nlength=" + Math.round(flexTrack.arcLength()) + " mm");
    }

    @Override
    public void openFeedbackProperties(FeedbackDefinition fb) {
        // Every ", " in the feedback's toString text becomes a line break, followed by the
        // feedback's tracks.
        showFields(Messages.get("context.feedbackProperties"), fb.toString().replace(", ", "\n")
                + "\ntracks=" + fb.getElements());
    }

    @Override
    public void openAccessoryProperties(AccessoryDefinition acc) {
        showFields(Messages.get("context.accessoryProperties"), "guid=" + acc.getGuid() + "\nname=" + acc.getName()
                + "\ntype=" + acc.getType() + "\naddress=" + acc.getAddress() + "\nprotocol=" + acc.getProtocol()
                + "\nstate=" + acc.getState() + "\ntrack=" + acc.getTrackRef());
    }

    @Override
    public void openBlockProperties(BlockDefinition block) {
        StringBuilder text = new StringBuilder("guid=" + block.getGuid() + "\nname=" + block.getName() + "\ntype="
                + block.getType() + "\ndirection=" + block.getDirection() + "\ntracks=" + block.getElements()
                + "\nfeedbacks=" + block.getFeedbackGuids());
        // One line per position kind, with "-" for a kind that is not set.
        for (PositionKind kind : PositionKind.values()) {
            text.append('\n').append(kind).append('=').append(Objects.toString(block.getPosition(kind), "-"));
        }
        SimpleTrain train = trainIn(block);
        text.append("\ntrain=").append(train == null ? "-" : train.getName());
        showFields(Messages.get("context.blockProperties"), text.toString());
    }

    // ---------- Delete ----------

    @Override
    public boolean canDeleteTrack(PlacedTrack track) {
        // Deleting is refused while a placed train stands on the track, through its feedback or
        // through its block.
        return !trainStandsOn(ref(track));
    }

    @Override
    public boolean canDeleteFlexTrack(FlexTrack flexTrack) {
        return !trainStandsOn(ref(flexTrack));
    }

    @Override
    public void deleteTrack(PlacedTrack track) {
        // Matched by guid, because the placement and the PlacedTrack view are different objects.
        project.getTrackPlacements().removeIf(p -> p.getGuid().equals(track.getGuid()));
        removeReferences(ref(track));
    }

    @Override
    public void deleteFlexTrack(FlexTrack flexTrack) {
        project.getFlexTracks().remove(flexTrack);
        removeReferences(ref(flexTrack));
    }

    /** Drops a deleted track from the blocks, feedbacks and accessories that named it. */
    private void removeReferences(LayoutElementRef ref) {
        // Stop and brake positions on the deleted track are cleared as well, so no position refers
        // to a track that no longer exists.
        for (BlockDefinition block : project.getBlockDefinitions()) {
            block.getElements().remove(ref);
            for (PositionKind kind : PositionKind.values()) {
                if (block.getPosition(kind) != null && block.getPosition(kind).ref().equals(ref)) {
                    block.setPosition(kind, null);
                }
            }
        }
        // Feedbacks that named the track are replaced by copies with the same guid and fields and
        // a shorter track list. Because the guid is kept, blocks and trains still find them.
        project.getFeedbackDefinitions().replaceAll(fb -> {
            if (!fb.getElements().contains(ref)) return fb;
            List<LayoutElementRef> elements = new ArrayList<>(fb.getElements());
            elements.remove(ref);
            return new FeedbackDefinition(fb.getGuid(), fb.getName(), fb.isS88(), fb.getBusNumber(),
                    fb.getModuleNumber(), fb.getContactNumber(), fb.isExcludeFromEmergencyStop(), fb.isUnreliable(),
                    elements);
        });
        // An accessory on the deleted track is replaced by a copy with no track, so it stays
        // defined but is no longer drawn on the plan.
        project.getAccessoryDefinitions().replaceAll(a -> !ref.equals(a.getTrackRef()) ? a
                : new AccessoryDefinition(a.getGuid(), a.getName(), a.getType(), a.getAddress(), a.getProtocol(),
                        a.getState(), null));
        layoutChanged();
    }

    @Override
    public List<FeedbackDefinition> getFeedbacksAt(LayoutElementRef ref) {
        return project.getFeedbackDefinitions().stream().filter(fb -> fb.getElements().contains(ref)).toList();
    }

    @Override
    public boolean isFeedbackLocked(FeedbackDefinition fb) {
        // A feedback is locked while any train is placed on it.
        return project.getTrains().stream().anyMatch(t -> fb.getGuid().equals(t.getFeedbackGuid()));
    }

    @Override
    public void deleteFeedback(FeedbackDefinition fb) {
        // The feedback's guid is also dropped from every block, so no block keeps referring to it.
        project.getFeedbackDefinitions().remove(fb);
        for (BlockDefinition block : project.getBlockDefinitions()) {
            block.getFeedbackGuids().remove(fb.getGuid());
        }
        layoutChanged();
    }

    // ---------- Accessories ----------

    @Override
    public List<AccessoryDefinition> getAccessoriesAt(LayoutElementRef ref) {
        return project.getAccessoryDefinitions().stream().filter(a -> ref.equals(a.getTrackRef())).toList();
    }

    @Override
    public TrackType getAccessoryTrackType(AccessoryDefinition acc) {
        // Null for an accessory with no track, or whose track is not a placed track in the graph
        // (for example, a flex track).
        PlacedTrack track = acc.getTrackRef() == null ? null : graph.placedTrack(acc.getTrackRef());
        return track == null ? null : track.getDefinition().getType();
    }

    @Override
    public boolean isAccessoryFixed(AccessoryDefinition acc) {
        // Without an address the accessory cannot be switched through the station. switchWay skips
        // such turnouts.
        return acc.getAddress() == null;
    }

    /**
     * Position 1 (green) is straight, 0 (red) diverging. A three-way turnout has a second address:
     * left is red on the first, right red on the second, straight green on both.
     */
    @Override
    public void setAccessoryState(AccessoryDefinition acc, AccessoryState state) {
        // The station uid is worked out only when there is a station and an address; otherwise
        // just the stored state changes.
        Integer uid = station == null || acc.getAddress() == null ? null
                : station.calculateCs3Uid(acc.getAddress(), acc.getProtocol());
        if (uid != null) {
            // Example with uid 100: LEFT pulses 100 on port 0, RIGHT pulses 101 on port 0,
            // DIVERGING pulses 100 on port 0, and STRAIGHT pulses 100 on port 1 and, on a
            // three-way turnout, also 101 on port 1.
            if (state == AccessoryState.RIGHT) {
                station.pulseAccessory(uid + 1, 0, 1, 0, PULSE_MS);
            } else {
                int port = state == AccessoryState.STRAIGHT ? 1 : 0;
                station.pulseAccessory(uid, port, 1, port, PULSE_MS);
            }
            if (state == AccessoryState.STRAIGHT && getAccessoryTrackType(acc) == TrackType.THREE_WAY) {
                station.pulseAccessory(uid + 1, 1, 1, 1, PULSE_MS);
            }
        } else {
            log.warn("[RK-CANVAS] accessory {} not switched: no command station or address", acc.getName());
        }
        // The state is stored and logged even when nothing was sent, so the drawing shows the
        // requested state.
        acc.setState(state);
        log(null, "SWITCH", acc.getName() + " -> " + state);
        repaint();
    }

    @Override
    public void toggleAccessory(AccessoryDefinition acc) {
        // Anything other than STRAIGHT, including LEFT and RIGHT, toggles to STRAIGHT; STRAIGHT
        // toggles to DIVERGING.
        setAccessoryState(acc, acc.getState() == AccessoryState.STRAIGHT ? AccessoryState.DIVERGING : AccessoryState.STRAIGHT);
    }

    @Override
    public void deleteAccessory(AccessoryDefinition acc) {
        project.getAccessoryDefinitions().remove(acc);
        repaint();
    }

    // ---------- Blocks ----------

    @Override
    public List<BlockDefinition> getBlocksAt(LayoutElementRef ref) {
        return project.getBlockDefinitions().stream().filter(b -> b.getElements().contains(ref)).toList();
    }

    @Override
    public void deleteBlock(BlockDefinition block) {
        // The train in the block becomes unplaced. Moves that reserve the block are aborted and
        // stay in the map until released.
        SimpleTrain train = trainIn(block);
        if (train != null) train.setFeedbackGuid(null);
        // Iterates over a copy of the moves.
        for (TrainMove move : new ArrayList<>(moves.values())) {
            if (move.reserved.contains(block.getGuid())) abortTrain(move.train.getId());
        }
        project.getBlockDefinitions().remove(block);
        repaint();
    }

    @Override
    public void flipBlockDirection(BlockDefinition block) {
        // Flipping changes which end a forward train leaves by; see exitsAtEnd.
        block.setDirection(block.isReversed() ? BlockDefinition.FORWARD : BlockDefinition.REVERSE);
        repaint();
    }

    @Override
    public boolean canSplitBlock(BlockDefinition block, LayoutElementRef splitPoint) {
        // Only a track after the first can split the block, so neither part is empty. indexOf
        // gives -1 for a track outside the block.
        return block.getElements().indexOf(splitPoint) > 0;
    }

    /**
     * The tracks before the split point stay in the block; the split point and the tracks after it
     * form a new block, which takes the feedbacks and positions on its tracks.
     */
    @Override
    public void splitBlock(BlockDefinition block, LayoutElementRef splitPoint) {
        // Example: tracks [t1, t2, t3, t4] split at t3 leave t1, t2 in the block and put t3, t4 in
        // the new one. The guard repeats canSplitBlock's check.
        int at = block.getElements().indexOf(splitPoint);
        if (at <= 0) return;
        List<LayoutElementRef> after = new ArrayList<>(block.getElements().subList(at, block.getElements().size()));
        List<String> feedbacks = new ArrayList<>();
        for (String guid : block.getFeedbackGuids()) {
            FeedbackDefinition fb = feedback(guid);
            // A feedback moves only when all of its tracks lie in the second part. One spanning t2
            // and t3 stays with the first block, and so does a feedback with no tracks.
            if (fb != null && !fb.getElements().isEmpty() && after.containsAll(fb.getElements())) feedbacks.add(guid);
        }
        BlockDefinition second = new BlockDefinition(null, block.getName() + " (2)", block.getType(),
                block.getDirection(), after, feedbacks);
        for (PositionKind kind : PositionKind.values()) {
            // Each position on a moved track goes with it to the new block and is cleared from the
            // old one.
            if (block.getPosition(kind) != null && after.contains(block.getPosition(kind).ref())) {
                second.setPosition(kind, block.getPosition(kind));
                block.setPosition(kind, null);
            }
        }
        block.getElements().removeAll(after);
        block.getFeedbackGuids().removeAll(feedbacks);
        // The new block is inserted right after the original in the project's list.
        project.getBlockDefinitions().add(project.getBlockDefinitions().indexOf(block) + 1, second);
        layoutChanged();
    }

    @Override
    public boolean canRemoveTrackFromBlock(BlockDefinition block, LayoutElementRef ref) {
        // A block keeps at least one track, so the last one cannot be removed.
        return block.getElements().contains(ref) && block.getElements().size() > 1;
    }

    @Override
    public void removeTrackFromBlock(BlockDefinition block, LayoutElementRef ref) {
        if (canRemoveTrackFromBlock(block, ref)) {
            block.getElements().remove(ref);
            layoutChanged();
        }
    }

    /** Takes the train off the block and frees the block from every reservation. */
    @Override
    public void resetBlock(BlockDefinition block) {
        // The train becomes unplaced and every move forgets the block. Moves keep their other
        // reservations and their state.
        SimpleTrain train = trainIn(block);
        if (train != null) train.setFeedbackGuid(null);
        for (TrainMove move : moves.values()) {
            move.reserved.remove(block.getGuid());
        }
        repaint();
    }

    private boolean canSetPosition(BlockDefinition block, LayoutElementRef ref, double distance) {
        // The distance must lie between 0 and the length of that one track, and the track must be
        // part of the block.
        return block.getElements().contains(ref) && graph.contains(ref) && distance >= 0
                && distance <= graph.length(ref);
    }

    private void setPosition(BlockDefinition block, PositionKind kind, LayoutElementRef ref, double distance) {
        block.setPosition(kind, new BlockDefinition.Position(ref, distance));
        repaint();
    }

    @Override
    public boolean canSetForwardStopPosition(BlockDefinition block, LayoutElementRef ref, double distance) {
        return canSetPosition(block, ref, distance);
    }

    @Override
    public void setForwardStopPosition(BlockDefinition block, LayoutElementRef ref, double distance) {
        setPosition(block, PositionKind.FORWARD_STOP, ref, distance);
    }

    @Override
    public boolean canRemoveForwardStopPosition(BlockDefinition block) {
        return block.getPosition(PositionKind.FORWARD_STOP) != null;
    }

    @Override
    public void removeForwardStopPosition(BlockDefinition block) {
        block.setPosition(PositionKind.FORWARD_STOP, null);
    }

    @Override
    public boolean canSetForwardBrakePosition(BlockDefinition block, LayoutElementRef ref, double distance) {
        return canSetPosition(block, ref, distance);
    }

    @Override
    public void setForwardBrakePosition(BlockDefinition block, LayoutElementRef ref, double distance) {
        setPosition(block, PositionKind.FORWARD_BRAKE, ref, distance);
    }

    @Override
    public boolean canRemoveForwardBrakePosition(BlockDefinition block) {
        return block.getPosition(PositionKind.FORWARD_BRAKE) != null;
    }

    @Override
    public void removeForwardBrakePosition(BlockDefinition block) {
        block.setPosition(PositionKind.FORWARD_BRAKE, null);
    }

    @Override
    public boolean canSetReverseStopPosition(BlockDefinition block, LayoutElementRef ref, double distance) {
        return canSetPosition(block, ref, distance);
    }

    @Override
    public void setReverseStopPosition(BlockDefinition block, LayoutElementRef ref, double distance) {
        setPosition(block, PositionKind.REVERSE_STOP, ref, distance);
    }

    @Override
    public boolean canRemoveReverseStopPosition(BlockDefinition block) {
        return block.getPosition(PositionKind.REVERSE_STOP) != null;
    }

    @Override
    public void removeReverseStopPosition(BlockDefinition block) {
        block.setPosition(PositionKind.REVERSE_STOP, null);
    }

    @Override
    public boolean canSetReverseBrakePosition(BlockDefinition block, LayoutElementRef ref, double distance) {
        return canSetPosition(block, ref, distance);
    }

    @Override
    public void setReverseBrakePosition(BlockDefinition block, LayoutElementRef ref, double distance) {
        setPosition(block, PositionKind.REVERSE_BRAKE, ref, distance);
    }

    @Override
    public boolean canRemoveReverseBrakePosition(BlockDefinition block) {
        return block.getPosition(PositionKind.REVERSE_BRAKE) != null;
    }

    @Override
    public void removeReverseBrakePosition(BlockDefinition block) {
        block.setPosition(PositionKind.REVERSE_BRAKE, null);
    }

    @Override
    public double getDistanceAtPoint(LayoutElementRef ref, int modelX, int modelY) {
        // Returns 0 for a track that is not in the graph.
        return graph.contains(ref) ? graph.distanceAt(ref, modelX, modelY) : 0;
    }

    // ---------- Trains ----------

    @Override
    public List<SimpleTrain> getSimpleTrains() {
        // Only trains not yet placed on a feedback are offered, for example for placing.
        return project.getTrains().stream().filter(t -> t.getFeedbackGuid() == null).toList();
    }

    @Override
    public BlockDefinition getBlockForFeedback(FeedbackDefinition fb) {
        for (BlockDefinition block : project.getBlockDefinitions()) {
            if (block.getFeedbackGuids().contains(fb.getGuid())) return block;
        }
        return null;
    }

    @Override
    public boolean canPlaceTrainAtFeedback(FeedbackDefinition fb) {
        return getCannotPlaceTrainReason(fb) == null;
    }

    @Override
    public String getCannotPlaceTrainReason(FeedbackDefinition fb) {
        // Returns null when the train can be placed: the feedback belongs to a block, and that
        // block holds no train.
        BlockDefinition block = getBlockForFeedback(fb);
        if (block == null) return "Feedback " + fb.getName() + " belongs to no block.";
        SimpleTrain train = trainIn(block);
        if (train != null) return "Block " + block.getName() + " already holds train " + train.getName() + ".";
        return null;
    }

    @Override
    public void placeTrainAtFeedback(FeedbackDefinition fb, SimpleTrain train) {
        // Checks again, because the menu's check may be out of date by the time this runs.
        if (!canPlaceTrainAtFeedback(fb)) return;
        train.setFeedbackGuid(fb.getGuid());
        // A newly placed train without a direction starts as forward.
        if (train.getDirection() == null) train.setDirection(BlockDefinition.FORWARD);
        log(train, "PLACE", "placed at " + fb.getName() + " in block " + getBlockForFeedback(fb).getName());
        repaint();
    }

    @Override
    public boolean canReverseTrain(BlockDefinition block) {
        // A train that is moving cannot be reversed, and neither can an empty block.
        return trainIn(block) != null && !isMoving(trainIn(block));
    }

    /** Turns the train round: its direction, and the locomotive's through the station. */
    @Override
    public void reverseTrain(BlockDefinition block) {
        SimpleTrain train = trainIn(block);
        if (train == null || isMoving(train)) return;
        // Any direction other than REVERSE, including null, becomes REVERSE.
        train.setDirection(BlockDefinition.REVERSE.equals(train.getDirection()) ? BlockDefinition.FORWARD
                : BlockDefinition.REVERSE);
        Locomotive locomotive = locomotiveOf(train);
        // Without a station or a locomotive only the stored direction changes.
        if (station != null && locomotive != null) station.setLocomotiveDirection(locomotive, directionCommand(train));
        log(train, "REVERSE", "direction " + train.getDirection() + " in block " + block.getName());
        repaint();
    }

    @Override
    public boolean canRemoveTrainFromBlock(BlockDefinition block) {
        return trainIn(block) != null && !isMoving(trainIn(block));
    }

    @Override
    public void removeTrainFromBlock(BlockDefinition block) {
        SimpleTrain train = trainIn(block);
        if (train == null || isMoving(train)) return;
        train.setFeedbackGuid(null);
        log(train, "REMOVE", "removed from block " + block.getName());
        repaint();
    }

    // ---------- Moves ----------

    /** The station's direction command: 1 forward, 2 backward. */
    private static int directionCommand(SimpleTrain train) {
        // REVERSE maps to 2; any other value, including null, maps to 1.
        return BlockDefinition.REVERSE.equals(train.getDirection()) ? 2 : 1;
    }

    /** A forward train leaves a block by the end of its track list, unless the block is flipped. */
    private static boolean exitsAtEnd(SimpleTrain train, BlockDefinition block) {
        // Example table: forward in a normal block leaves by the end (true); reverse in a normal
        // block leaves by the start (false); forward in a flipped block false; reverse in a
        // flipped block true. A null direction counts as forward.
        return !BlockDefinition.REVERSE.equals(train.getDirection()) != block.isReversed();
    }

    private boolean isFree(BlockDefinition block) {
        // Free means no placed train, no occupied report and no reservation by any kept move.
        return trainIn(block) == null && !occupiedBlocks.contains(block.getGuid())
                && !reservedBlocks().contains(block.getGuid());
    }

    private LayoutGraph.Hop nextFreeHop(BlockDefinition block, SimpleTrain train) {
        // Returns the first hop, in the graph's order, that leads to a free block.
        for (LayoutGraph.Hop hop : graph.hops(block, exitsAtEnd(train, block))) {
            if (isFree(hop.block())) return hop;
        }
        return null;
    }

    @Override
    public boolean canMoveTrain() {
        // Moves need a station, a graph and a consistent layout state.
        return station != null && graph != null && graph.state().isConsistent();
    }

    @Override
    public String getCannotMoveTrainReason() {
        if (station == null) return "No command station connected.";
        // Without a graph, a fresh LayoutState(0, 0) gives the reason text.
        LayoutState state = graph == null ? new LayoutState(0, 0) : graph.state();
        return state.describeInconsistency();
    }

    @Override
    public boolean canSimpleMove(BlockDefinition block) {
        return getCannotMoveReason(block) == null;
    }

    @Override
    public String getCannotMoveReason(BlockDefinition block) {
        // The checks run in order, and the first one that fails gives the reason.
        SimpleTrain train = trainIn(block);
        if (train == null) return "No train in block " + block.getName() + ".";
        if (isMoving(train)) return "Train " + train.getName() + " is already moving.";
        if (locomotiveOf(train) == null) return "Train " + train.getName() + " has no locomotive.";
        if (nextFreeHop(block, train) == null) return "No free block ahead of " + block.getName() + ".";
        return null;
    }

    @Override
    public void simpleMoveTrain(BlockDefinition block) {
        // The same checks as the menu, repeated in case things changed since it was opened.
        if (!canMoveTrain() || !canSimpleMove(block)) return;
        SimpleTrain train = trainIn(block);
        LayoutGraph.Hop hop = nextFreeHop(block, train);
        // A simple move is a route of one hop that does not repeat.
        startMove(train, block, exitsAtEnd(train, block), List.of(hop), false, MOVE_SPEED);
    }

    /** Lets the user pick a reachable destination, and whether the train shuttles between both ends. */
    @Override
    public void routeMoveBlock(BlockDefinition block) {
        SimpleTrain train = trainIn(block);
        if (!canMoveTrain() || train == null || isMoving(train)) return;
        // Only blocks that are reachable through the side the train leaves by, and that are free
        // right now, can be chosen.
        List<BlockDefinition> destinations = graph.reachable(block, exitsAtEnd(train, block)).stream()
                .filter(this::isFree).toList();
        if (destinations.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No free block can be reached from " + block.getName() + ".",
                    Messages.get("context.routeMove"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JComboBox<BlockDefinition> choice = new JComboBox<>(destinations.toArray(new BlockDefinition[0]));
        JCheckBox recycle = new JCheckBox("Repeat between both ends");
        JPanel panel = new JPanel(new java.awt.GridLayout(0, 1, 4, 4));
        panel.add(choice);
        panel.add(recycle);
        if (JOptionPane.showConfirmDialog(this, panel, Messages.get("context.routeMove"),
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            // The combo box holds only blocks, so the cast cannot fail.
            startRouteMove(block, (BlockDefinition) choice.getSelectedItem(), recycle.isSelected());
        }
    }

    /** Drives the train of a block along the shortest way to the destination, block by block. */
    void startRouteMove(BlockDefinition from, BlockDefinition destination, boolean recycle) {
        SimpleTrain train = trainIn(from);
        // graph.route may return an empty list, in which case startMove does nothing.
        startMove(train, from, exitsAtEnd(train, from), graph.route(from, exitsAtEnd(train, from), destination),
                recycle, MOVE_SPEED);
    }

    private void startMove(SimpleTrain train, BlockDefinition from, boolean exitAtEnd, List<LayoutGraph.Hop> route,
                           boolean recycle, int speed) {
        // Nothing happens for an empty route or a train without a locomotive.
        Locomotive locomotive = locomotiveOf(train);
        if (route.isEmpty() || locomotive == null) return;
        TrainMove move = new TrainMove(train, locomotive, speed);
        move.origin = from;
        move.recycle = recycle;
        // Registered before driving, so the move's reservations already count when drive repaints.
        // A new move replaces any kept move of the same train.
        moves.put(train.getId(), move);
        drive(move, from, exitAtEnd, route);
    }

    /** Reserves the route, switches the way to the first block and sets the locomotive going. */
    private void drive(TrainMove move, BlockDefinition from, boolean exitAtEnd, List<LayoutGraph.Hop> route) {
        // Also used to restart a repeating move; the state is reset here for each leg.
        move.current = from;
        move.exitAtEnd = exitAtEnd;
        move.route = route;
        move.index = 0;
        // The destination is the block of the last hop.
        move.destination = route.get(route.size() - 1).block();
        move.state = TrainMove.State.RUNNING;
        // The old reservations are cleared first, so a repeating move drops its previous leg. It
        // then reserves its own block and every block on the route.
        move.reserved.clear();
        move.reserved.add(from.getGuid());
        route.forEach(hop -> move.reserved.add(hop.block().getGuid()));
        log(move.train, "MOVE", "from " + from.getName() + " to " + move.destination.getName() + " via "
                + route.stream().map(hop -> hop.block().getName()).toList());
        // Only the turnouts of the first hop are set now. arrive sets each later hop's turnouts
        // when the train reaches the block before it.
        switchWay(move.next());
        // The direction is sent before the speed, so the locomotive does not start off the wrong
        // way.
        station.setLocomotiveDirection(move.locomotive, directionCommand(move.train));
        station.setLocomotiveSpeed(move.locomotive, move.speed);
        move.train.setCommand(command(move));
        // Reports the non-zero speed command to the tracker; arrive later finishes the measurement
        // with the length of the block that was left.
        speedTracker.recordCommand(move.train, move.speed, move.train.getDirection(), true);
        log(move.train, "SPEED", "speed " + move.speed + " direction " + move.train.getDirection());
        repaint();
    }

    /** Sets every turnout between two blocks for the path the train takes through it. */
    private void switchWay(LayoutGraph.Hop hop) {
        // Only addressable turnouts on each step's track are switched. Other accessory types are
        // left alone.
        for (LayoutGraph.Step step : hop.steps()) {
            for (AccessoryDefinition accessory : getAccessoriesAt(step.ref())) {
                if (accessory.getType() == AccessoryType.TURNOUT && !isAccessoryFixed(accessory)) {
                    setAccessoryState(accessory, stateFor(step));
                }
            }
        }
    }

    /**
     * The turnout state a path needs: A-B and C-D run straight, a turnout's exit C diverges (on a
     * three-way turnout C is left and D right), a double slip's A-D and C-B diverge.
     */
    private AccessoryState stateFor(LayoutGraph.Step step) {
        // Compared as sets, so B-A counts like A-B. Example: {A, C} on a plain turnout gives
        // DIVERGING. On a three-way turnout {A, C} gives LEFT and {A, D} gives RIGHT. Any pair not
        // listed, such as {A, D} on a plain turnout, also gives DIVERGING.
        Set<String> path = Set.of(step.from(), step.to());
        if (path.equals(Set.of("A", "B")) || path.equals(Set.of("C", "D"))) return AccessoryState.STRAIGHT;
        PlacedTrack track = graph.placedTrack(step.ref());
        if (track != null && track.getDefinition().getType() == TrackType.THREE_WAY) {
            return path.contains("C") ? AccessoryState.LEFT : AccessoryState.RIGHT;
        }
        return AccessoryState.DIVERGING;
    }

    /** The train reached the next block of its route: it passes it, or stops there at the end. */
    private void arrive(TrainMove move) {
        // Pairs with the check in onFeedbackChange: the next hop's block has just been reported
        // occupied.
        LayoutGraph.Hop hop = move.next();
        BlockDefinition reached = hop.block();
        // The train is placed on the first of the reached block's feedbacks that is occupied now,
        // else on its first feedback, else on none. Example: feedbacks [f1, f2] with f2 occupied
        // give f2.
        String feedback = reached.getFeedbackGuids().stream().filter(occupiedFeedbacks::contains).findFirst()
                .orElse(reached.getFeedbackGuids().isEmpty() ? null : reached.getFeedbackGuids().get(0));
        move.train.setFeedbackGuid(feedback);
        // The measurement covers the block just left and uses that block's track length.
        speedTracker.finishMeasurement(move.train, command(move), move.train.getDirection(), blockLength(move.current));
        // The block that was left is released at once, so other moves can use it.
        move.reserved.remove(move.current.getGuid());
        move.current = reached;
        move.exitAtEnd = hop.exitAtEnd();
        // Example with a route of 3 hops: the arrivals at index 0 and 1 pass through and set the
        // next turnouts; the arrival at index 2 stops the train.
        if (move.index + 1 < move.route.size()) {
            move.index++;
            log(move.train, "PASSED", "block " + reached.getName());
            switchWay(move.next());
            return;
        }
        halt(move);
        log(move.train, "ARRIVED", "stopped in block " + reached.getName());
        // At the end every reservation is cleared, including the destination block, which is now
        // held by the placed train.
        move.reserved.clear();
        // The measurements are saved after each completed leg.
        saveMeasurements();
        if (move.recycle && !move.stopRequested) {
            // The way back leaves the reached block by its other side. The train's direction is
            // flipped, and origin becomes the reached block, so each cycle goes back to where the
            // last one started.
            List<LayoutGraph.Hop> back = graph.route(reached, !hop.exitAtEnd(), move.origin);
            if (!back.isEmpty()) {
                move.train.setDirection(BlockDefinition.REVERSE.equals(move.train.getDirection())
                        ? BlockDefinition.FORWARD : BlockDefinition.REVERSE);
                move.origin = reached;
                drive(move, reached, !hop.exitAtEnd(), back);
                return;
            }
        }
        // Without another cycle, or when no way back exists, the move is removed and its block is
        // no longer reserved.
        moves.remove(move.train.getId());
        repaint();
    }

    private static String command(TrainMove move) {
        return "speed=" + move.speed;
    }

    private double blockLength(BlockDefinition block) {
        // Sums the lengths of the block's tracks that are in the graph; tracks missing from the
        // graph add nothing.
        return block.getElements().stream().filter(graph::contains).mapToDouble(graph::length).sum();
    }

    /** Stops the locomotive of a move and records that it no longer drives. */
    private void halt(TrainMove move) {
        // Without a station only the tracker is told that the train stopped.
        if (station != null) station.setLocomotiveSpeed(move.locomotive, 0);
        speedTracker.recordCommand(move.train, 0, move.train.getDirection(), false);
    }

    private void saveMeasurements() {
        try {
            // A failed save is only logged, so the move still finishes.
            speedTracker.save();
        } catch (Exception e) {
            log.warn("[RK-CANVAS] speed measurements not saved", e);
        }
    }

    // ---------- Train monitor ----------

    /** One line of the train monitor: the texts it shows for one train's move. */
    public static final class TrainRow {

        private final String trainId;
        private final String name;
        private final String state;
        private final String stateTooltip;
        private final String speed;
        private final String currentBlock;
        private final String destination;
        private final String destinationTooltip;
        private final String reservedBlocks;
        private final boolean stopRequested;
        private final boolean releasable;
        private final String debugInfo;

        TrainRow(String trainId, String name, String state, String stateTooltip, String speed, String currentBlock,
                 String destination, String destinationTooltip, String reservedBlocks, boolean stopRequested,
                 boolean releasable, String debugInfo) {
            this.trainId = trainId;
            this.name = name;
            this.state = state;
            this.stateTooltip = stateTooltip;
            this.speed = speed;
            this.currentBlock = currentBlock;
            this.destination = destination;
            this.destinationTooltip = destinationTooltip;
            this.reservedBlocks = reservedBlocks;
            this.stopRequested = stopRequested;
            this.releasable = releasable;
            this.debugInfo = debugInfo;
        }

        public String getTrainId() { return trainId; }
        public String getName() { return name; }
        public String getState() { return state; }
        public String getStateTooltip() { return stateTooltip; }
        public String getSpeed() { return speed; }
        public String getCurrentBlock() { return currentBlock; }
        public String getDestination() { return destination; }
        public String getDestinationTooltip() { return destinationTooltip; }
        public String getReservedBlocks() { return reservedBlocks; }
        public boolean isStopRequested() { return stopRequested; }
        public boolean isReleasable() { return releasable; }
        public String getDebugInfo() { return debugInfo; }
    }

    private BlockDefinition block(String guid) {
        // Returns null for an unknown guid.
        return project.getBlockDefinitions().stream().filter(b -> b.getGuid().equals(guid)).findFirst().orElse(null);
    }

    private String blockName(String guid) {
        BlockDefinition block = block(guid);
        // Falls back to the guid itself, for example for a block that has since been deleted.
        return block == null ? guid : block.getName();
    }

    /** A row for every train with a move that runs, stands stopped or aborted, or waits queued. */
    public List<TrainRow> getTrainRows() {
        List<TrainRow> rows = new ArrayList<>();
        if (project == null) return rows;
        for (TrainMove move : moves.values()) {
            boolean running = move.state == TrainMove.State.RUNNING;
            // The route text is the current block followed by the hops not yet reached. Example:
            // current A, hops [B, C, D], index 1 gives A > C > D.
            List<String> route = new ArrayList<>(List.of(move.current.getName()));
            move.route.subList(move.index, move.route.size()).forEach(hop -> route.add(hop.block().getName()));
            String reserved = String.join(", ", move.reserved.stream().map(this::blockName).toList());
            // The speed is shown as 0 unless the move is running. A row can be released when the
            // move is not running and still holds blocks.
            rows.add(new TrainRow(move.train.getId(), move.train.getName(), move.state.name(),
                    running ? "Driving to " + move.next().block().getName()
                            : move.state == TrainMove.State.STOPPED ? "Stopped, the move is kept"
                            : "Aborted, the move is dropped",
                    running ? String.valueOf(move.speed) : "0", move.current.getName(), move.destination.getName(),
                    "Route: " + String.join(" > ", route) + (move.recycle ? " (repeats)" : ""), reserved,
                    move.stopRequested, !running && !move.reserved.isEmpty(),
                    "<html><body style='font-family:sans-serif;'><b>" + move.train.getName() + "</b><br>state="
                            + move.state + "<br>locomotive=" + move.locomotive.getName() + "<br>direction="
                            + move.train.getDirection() + "<br>from=" + move.origin.getName() + "<br>route=" + route
                            + "<br>reserved=" + reserved + "</body></html>"));
        }
        // Queued moves come after the kept ones. A train that is not found is shown by its guid.
        for (ProjectQueuedTrainMove queued : project.getQueuedTrainMoves()) {
            SimpleTrain train = project.getTrains().stream().filter(t -> t.getId().equals(queued.getTrainGuid()))
                    .findFirst().orElse(null);
            String name = train == null ? queued.getTrainGuid() : train.getName();
            rows.add(new TrainRow(queued.getTrainGuid(), name, "QUEUED", "Waits for Start queued", "0",
                    blockName(queued.getSourceBlockGuid()), blockName(queued.getFinalDestinationBlockGuid()),
                    "Route: " + queued.getActiveRouteBlockGuids().stream().map(this::blockName).toList(), "", false,
                    false, "<html><b>" + name + "</b><br>queued at speed " + queued.getSelectedSpeed() + "</html>"));
        }
        return rows;
    }

    /** Stops every running train now; the moves are kept. */
    public void stopAllTrains() {
        // Stopped moves keep their reservations, and feedback reports no longer advance them,
        // because only running moves are checked.
        for (TrainMove move : moves.values()) {
            if (move.state == TrainMove.State.RUNNING) {
                halt(move);
                move.state = TrainMove.State.STOPPED;
                log(move.train, "STOP", "stopped in front of block " + move.next().block().getName());
            }
        }
        repaint();
    }

    /** Stops the train and drops its move; the blocks it reserves stay reserved until released. */
    public void abortTrain(String trainId) {
        // A queued move of the train is dropped as well. The aborted move stays in the map, so its
        // blocks stay reserved until releaseTrain.
        project.getQueuedTrainMoves().removeIf(queued -> queued.getTrainGuid().equals(trainId));
        TrainMove move = moves.get(trainId);
        if (move == null) return;
        if (move.state == TrainMove.State.RUNNING) halt(move);
        move.state = TrainMove.State.ABORTED;
        log(move.train, "ABORT", "move to " + move.destination.getName() + " aborted");
        repaint();
    }

    public void abortAllTrains() {
        // Iterates over a copy of the keys.
        for (String trainId : new ArrayList<>(moves.keySet())) {
            abortTrain(trainId);
        }
    }

    /** Frees the blocks a stopped or aborted train still reserves. */
    public void releaseTrain(String trainId) {
        TrainMove move = moves.get(trainId);
        // A running move cannot be released. Removing the entry frees its blocks, because
        // reservations exist only inside the moves.
        if (move == null || move.state == TrainMove.State.RUNNING) return;
        moves.remove(trainId);
        log(move.train, "RELEASE", "released " + move.reserved.stream().map(this::blockName).toList());
        repaint();
    }

    /** The train finishes its current or queued move and starts no further one. */
    public void requestStopCycle(String trainId) {
        TrainMove move = moves.get(trainId);
        // arrive checks this flag before starting another cycle. For queued moves, turning off
        // their repeat has the same effect.
        if (move != null) move.stopRequested = true;
        project.getQueuedTrainMoves().stream().filter(queued -> queued.getTrainGuid().equals(trainId))
                .forEach(queued -> queued.setRecycleAtFinalStation(false));
    }

    /** Stops every running train and keeps each move queued in the project. */
    public void queueAllTrains() {
        // Iterates over a copy, because each queued move is removed from the map.
        for (TrainMove move : new ArrayList<>(moves.values())) {
            if (move.state != TrainMove.State.RUNNING) continue;
            halt(move);
            ProjectQueuedTrainMove queued = new ProjectQueuedTrainMove();
            queued.setTrainGuid(move.train.getId());
            queued.setSourceBlockGuid(move.current.getGuid());
            queued.setFinalDestinationBlockGuid(move.destination.getGuid());
            // "END" and "START" are read back by startQueuedTrains.
            queued.setSourceExitSide(move.exitAtEnd ? "END" : "START");
            queued.setSelectedSpeed(move.speed);
            queued.setRecycleAtFinalStation(move.recycle);
            // The route is kept as block guids, because hops belong to a graph that may be
            // rebuilt.
            queued.setActiveRouteBlockGuids(move.route.stream().map(hop -> hop.block().getGuid()).toList());
            queued.setCurrentRouteIndex(move.index);
            project.getQueuedTrainMoves().add(queued);
            // Removing the entry also drops the move's reservations.
            moves.remove(move.train.getId());
            log(move.train, "QUEUE", "queued before block " + move.next().block().getName());
        }
        repaint();
    }

    public boolean hasQueuedTrains() {
        return project != null && !project.getQueuedTrainMoves().isEmpty();
    }

    /** Starts the queued moves again from where their trains stand. */
    public void startQueuedTrains() {
        if (!canMoveTrain()) return;
        for (ProjectQueuedTrainMove queued : new ArrayList<>(project.getQueuedTrainMoves())) {
            // Entries whose blocks are missing, or whose source block now holds another train or
            // none, are skipped and stay queued.
            BlockDefinition from = block(queued.getSourceBlockGuid());
            BlockDefinition destination = block(queued.getFinalDestinationBlockGuid());
            SimpleTrain train = from == null ? null : trainIn(from);
            if (destination == null || train == null || !train.getId().equals(queued.getTrainGuid())) continue;
            boolean exitAtEnd = "END".equals(queued.getSourceExitSide());
            // The entry leaves the queue before its move starts. The route is worked out again
            // from the source block to the final destination.
            project.getQueuedTrainMoves().remove(queued);
            startMove(train, from, exitAtEnd, graph.route(from, exitAtEnd, destination),
                    queued.isRecycleAtFinalStation(), queued.getSelectedSpeed());
        }
    }

    /** Switches the track power off and stops every train. */
    public void emergencyStop() {
        // The station is told to stop first; then each running move is halted and kept as STOPPED.
        if (station != null) station.stop();
        stopAllTrains();
    }

    // ---------- Turntables ----------

    @Override
    public boolean hasTurntableConnections(PlacedTrack track) {
        return track.getDefinition().getType() == TrackType.TURNTABLE;
    }

    /** Edits the turntable's connections as "entry=exit" pairs; an empty text keeps all connectors. */
    @Override
    public void openTurntableConnections(PlacedTrack track) {
        ProjectTrackPlacement placement = placement(track);
        // Shows explicit connections by stripping the braces from the map's text, for example
        // {A=B, C=D} becomes "A=B, C=D".
        String current = placement.hasExplicitTurntableConnections()
                ? placement.getTurntableConnectorIds().toString().replaceAll("[{}]", "") : "";
        String text = JOptionPane.showInputDialog(this, "Connections (entry=exit, ...):", current);
        // Cancel returns null and leaves the turntable unchanged.
        if (text == null) return;
        Map<String, String> connections = new LinkedHashMap<>();
        for (String pair : text.split(",")) {
            String[] parts = pair.split("=");
            // Pairs without exactly one "=" are skipped, and a repeated entry keeps its last exit.
            // Example: "A=B, x, C=D" gives {A=B, C=D}; a result with no pairs is stored as null.
            if (parts.length == 2) connections.put(parts[0].trim(), parts[1].trim());
        }
        // The power marker and booster of the placement are kept.
        replacePlacement(placement, connections.isEmpty() ? null : connections, placement.getPowerMarkerType(),
                placement.getPowerBoosterUid(), placement.getPowerBoosterName());
    }

    @Override
    public boolean hasTurntable(PlacedTrack track) {
        // Turntable commands need a station that has discovered a turntable command uid.
        return track.getDefinition().getType() == TrackType.TURNTABLE && station != null
                && station.getDiscoveredTurntableCommandUid() != null;
    }

    /**
     * Turntable decoder commands lie at consecutive accessory uids from the discovered one; each
     * action pulses one command and position: 0 red stop, 0 green go, 1 the steps (through
     * pulseTurntableStep), 2 green calibrate, 2 red message, 3 green operating sound, 3 red short
     * beep, 4 green long beep, 4 red lamp, 5 green lantern.
     */
    private void turntable(int command, int position) {
        // Every command goes to the one discovered uid, whichever turntable track the menu was
        // opened on.
        station.pulseTurntableTrack(station.getDiscoveredTurntableCommandUid(), command, position, 1);
    }

    @Override
    public void calibrateTurntable(PlacedTrack track) {
        turntable(2, 1);
    }

    @Override
    public void sendTurntableMessage(PlacedTrack track) {
        turntable(2, 0);
    }

    @Override
    public void toggleTurntableSound(PlacedTrack track) {
        turntable(3, 1);
    }

    @Override
    public void turntableShortBeep(PlacedTrack track) {
        turntable(3, 0);
    }

    @Override
    public void turntableLongBeep(PlacedTrack track) {
        turntable(4, 1);
    }

    @Override
    public void moveTurntableClockwise(PlacedTrack track) {
        // true steps clockwise and false counter-clockwise, on the discovered uid.
        station.pulseTurntableStep(station.getDiscoveredTurntableCommandUid(), true);
    }

    @Override
    public void moveTurntableCounterClockwise(PlacedTrack track) {
        station.pulseTurntableStep(station.getDiscoveredTurntableCommandUid(), false);
    }

    @Override
    public void toggleTurntableLamp(PlacedTrack track) {
        turntable(4, 0);
    }

    @Override
    public void toggleTurntableLantern(PlacedTrack track) {
        turntable(5, 1);
    }

    @Override
    public void stopTurntable(PlacedTrack track) {
        turntable(0, 0);
    }

    @Override
    public void goTurntable(PlacedTrack track) {
        turntable(0, 1);
    }

    // ---------- B-power ----------

    private ProjectTrackPlacement placement(PlacedTrack track) {
        // orElseThrow fails with NoSuchElementException if the track has no placement in the
        // project.
        return project.getTrackPlacements().stream().filter(p -> p.getGuid().equals(track.getGuid())).findFirst()
                .orElseThrow();
    }

    private void replacePlacement(ProjectTrackPlacement p, Map<String, String> connections,
                                  TrackPowerMarkerType marker, Integer boosterUid, String boosterName) {
        // The placement is replaced at the same index with a copy in which only the connections,
        // marker and booster differ. The graph is then rebuilt, so the new marker is drawn.
        project.getTrackPlacements().set(project.getTrackPlacements().indexOf(p),
                new ProjectTrackPlacement(p.getGuid(), p.getTrackId(), p.getX(), p.getY(), p.getRotationDegrees(),
                        p.getHeightAMm(), p.getHeightBMm(), connections, p.getTurntableShedConnectorIds(), marker,
                        boosterUid, boosterName));
        layoutChanged();
    }

    private void setMarker(PlacedTrack track, TrackPowerMarkerType marker, CommandStationBooster booster) {
        ProjectTrackPlacement p = placement(track);
        // Keeps explicit turntable connections, or null when the placement has none. A null
        // booster clears both the booster uid and its name.
        replacePlacement(p, p.hasExplicitTurntableConnections() ? p.getTurntableConnectorIds() : null, marker,
                booster == null ? null : booster.getUid(), booster == null ? null : booster.getName());
    }

    /** Marks the track as fed by one of the station's boosters, chosen when there are several. */
    @Override
    public void placeBPowerFeed(PlacedTrack track) {
        List<CommandStationBooster> boosters = station == null ? List.of() : station.getBoosters();
        if (boosters.isEmpty()) {
            JOptionPane.showMessageDialog(this, "The command station reported no booster.",
                    Messages.get("context.power.bPower"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // A single booster is taken without asking. Cancelling the choice returns null and sets
        // nothing.
        CommandStationBooster booster = boosters.size() == 1 ? boosters.get(0)
                : (CommandStationBooster) JOptionPane.showInputDialog(this, "Booster:",
                Messages.get("context.power.bPower"), JOptionPane.PLAIN_MESSAGE, null, boosters.toArray(),
                boosters.get(0));
        if (booster != null) setMarker(track, TrackPowerMarkerType.B_POWER_FEED, booster);
    }

    @Override
    public void placeBPowerIsolation(PlacedTrack track) {
        // An isolation marker records no booster.
        setMarker(track, TrackPowerMarkerType.B_POWER_ISOLATION, null);
    }

    @Override
    public void removePowerMarker(PlacedTrack track) {
        setMarker(track, TrackPowerMarkerType.NONE, null);
    }
}
