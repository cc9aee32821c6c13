/*
 * Serializes an ElriVoProject to an XML file and rebuilds one from it. write creates a root
 * element with a version attribute, then one list element per project list, each holding one child
 * element per item whose fields become attributes through set, which skips nulls. read parses the
 * file, checks the root tag, finds items by tag through children, which on the root looks one
 * level into the list elements, and converts attributes back with str, integer, dbl, bool,
 * intOrNull and enumOrNull. Nested data such as turnout connections, block positions and
 * locomotive functions are child elements of their item.
 */
package a.a.l;

import app.elrivo.home.ElriVoHome;
import app.layout.menu.FlexTrack;
import app.rail.blocks.BlockType;
import app.train.SimpleTrain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes a whole {@link ElriVoProject} as one XML file. Every value is an attribute; an
 * absent attribute stands for null.
 */
public final class ProjectIO {

    /**
     * Tag of the root element; read rejects any file whose root has another name.
     */
    private static final String ROOT = "elrivoProject";

    private ProjectIO() {
    }

    /** The home's folder for speed measurements, one file per project. */
    public static File getMovesDir() {
        // Resolves to a folder named moves under ElriVoHome.getHomeDir(); nothing here creates it.
        return new File(ElriVoHome.getHomeDir(), "moves");
    }

    /**
     * The whole DOM is built in memory and the file is opened only by the final transform, so a
     * failure while building leaves the file as it was; any exception from either stage is
     * rethrown as an IOException that names the file and keeps the cause.
     */
    public static void write(ElriVoProject project, File file) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(ROOT);
            // Always written as 1; read checks only the root tag, not this attribute.
            root.setAttribute("version", "1");
            doc.appendChild(root);

            // Each list element is created even when its list is empty, so an empty project still
            // writes all eight list elements.
            Element tracks = child(root, "tracks");
            for (ProjectTrackPlacement t : project.getTrackPlacements()) {
                // Numbers and enums are stored through toString; a null field such as a missing
                // booster uid or name leaves its attribute out, and read turns that absence back
                // into null with intOrNull and str.
                Element e = child(tracks, "track");
                set(e, "guid", t.getGuid());
                set(e, "trackId", t.getTrackId());
                set(e, "x", t.getX());
                set(e, "y", t.getY());
                set(e, "rotation", t.getRotationDegrees());
                set(e, "heightA", t.getHeightAMm());
                set(e, "heightB", t.getHeightBMm());
                set(e, "powerMarker", t.getPowerMarkerType());
                set(e, "boosterUid", t.getPowerBoosterUid());
                set(e, "boosterName", t.getPowerBoosterName());
                // Connections are written only when the placement has explicit ones; on read a
                // connections element, even an empty one, yields a map, while its absence passes
                // null.
                if (t.hasExplicitTurntableConnections()) {
                    Element connections = child(e, "connections");
                    for (Map.Entry<String, String> c : t.getTurntableConnectorIds().entrySet()) {
                        Element connection = child(connections, "connection");
                        set(connection, "entry", c.getKey());
                        set(connection, "exit", c.getValue());
                    }
                }
                // Each shed connector id gets its own shed element directly under the track.
                for (String shed : t.getTurntableShedConnectorIds()) {
                    set(child(e, "shed"), "connector", shed);
                }
            }

            // Flex tracks store both ends as x, y and angle plus a handle factor and two end
            // heights, and read passes them to FlexTrack in this same order.
            Element flexTracks = child(root, "flexTracks");
            for (FlexTrack f : project.getFlexTracks()) {
                Element e = child(flexTracks, "flexTrack");
                set(e, "guid", f.getGuid());
                set(e, "startX", f.getStartX());
                set(e, "startY", f.getStartY());
                set(e, "startAngle", f.getStartAngleDeg());
                set(e, "endX", f.getEndX());
                set(e, "endY", f.getEndY());
                set(e, "endAngle", f.getEndAngleDeg());
                set(e, "handleFactor", f.getHandleFactor());
                set(e, "startHeight", f.getStartHeightMm());
                set(e, "endHeight", f.getEndHeightMm());
            }

            Element feedbacks = child(root, "feedbacks");
            for (FeedbackDefinition f : project.getFeedbackDefinitions()) {
                Element e = child(feedbacks, "feedback");
                set(e, "guid", f.getGuid());
                set(e, "name", f.getName());
                set(e, "s88", f.isS88());
                set(e, "bus", f.getBusNumber());
                set(e, "module", f.getModuleNumber());
                set(e, "contact", f.getContactNumber());
                set(e, "excludeFromEmergencyStop", f.isExcludeFromEmergencyStop());
                set(e, "unreliable", f.isUnreliable());
                // The feedback's track elements become element children carrying ref and refGuid
                // through writeRef.
                for (LayoutElementRef ref : f.getElements()) {
                    writeRef(child(e, "element"), ref);
                }
            }

            Element blocks = child(root, "blocks");
            for (BlockDefinition b : project.getBlockDefinitions()) {
                Element e = child(blocks, "block");
                set(e, "guid", b.getGuid());
                set(e, "name", b.getName());
                set(e, "type", b.getType());
                set(e, "direction", b.getDirection());
                // List order is kept, because read appends element children in document order.
                for (LayoutElementRef ref : b.getElements()) {
                    writeRef(child(e, "element"), ref);
                }
                for (String feedbackGuid : b.getFeedbackGuids()) {
                    set(child(e, "feedback"), "guid", feedbackGuid);
                }
                // Kinds are visited in enum order and only stored positions are written, so a
                // block without positions gets no position elements.
                for (BlockDefinition.PositionKind kind : BlockDefinition.PositionKind.values()) {
                    BlockDefinition.Position position = b.getPosition(kind);
                    if (position != null) {
                        Element p = child(e, "position");
                        set(p, "kind", kind);
                        // The ref goes onto the position element itself, beside kind and distance,
                        // so one element holds the whole Position.
                        writeRef(p, position.ref());
                        set(p, "distance", position.distance());
                    }
                }
            }

            Element accessories = child(root, "accessories");
            for (AccessoryDefinition a : project.getAccessoryDefinitions()) {
                Element e = child(accessories, "accessory");
                set(e, "guid", a.getGuid());
                set(e, "name", a.getName());
                set(e, "type", a.getType());
                set(e, "address", a.getAddress());
                set(e, "protocol", a.getProtocol());
                set(e, "state", a.getState());
                // The track ref sits on the accessory element only when present; read uses the
                // presence of the ref attribute to choose between readRef and null.
                if (a.getTrackRef() != null) writeRef(e, a.getTrackRef());
            }

            Element locomotives = child(root, "locomotives");
            for (Locomotive l : project.getLocomotives()) {
                writeLocomotive(child(locomotives, "locomotive"), l);
            }

            Element trains = child(root, "trains");
            // Trains are keyed by id and refer to their locomotive and feedback by guid.
            for (SimpleTrain t : project.getTrains()) {
                Element e = child(trains, "train");
                set(e, "id", t.getId());
                set(e, "name", t.getName());
                set(e, "locomotive", t.getLocomotiveGuid());
                set(e, "feedback", t.getFeedbackGuid());
                set(e, "command", t.getCommand());
                set(e, "direction", t.getDirection());
            }

            Element moves = child(root, "queuedMoves");
            for (ProjectQueuedTrainMove m : project.getQueuedTrainMoves()) {
                Element e = child(moves, "queuedMove");
                set(e, "train", m.getTrainGuid());
                set(e, "source", m.getSourceBlockGuid());
                set(e, "destination", m.getFinalDestinationBlockGuid());
                set(e, "exitSide", m.getSourceExitSide());
                set(e, "speed", m.getSelectedSpeed());
                set(e, "recycle", m.isRecycleAtFinalStation());
                set(e, "savedRoute", m.getActiveSavedRouteGuid());
                set(e, "routeIndex", m.getCurrentRouteIndex());
                // Route blocks are written in list order, and read rebuilds the list in document
                // order.
                for (String blockGuid : m.getActiveRouteBlockGuids()) {
                    set(child(e, "routeBlock"), "guid", blockGuid);
                }
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets a two-space indent width for transformers that recognise this key.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // StreamResult on a File creates the file or overwrites an existing one.
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception e) {
            throw new IOException("Could not write project " + file + ": " + e.getMessage(), e);
        }
    }

    /** Fails with an IOException naming the file when it is not an ElriVo project. */
    public static ElriVoProject read(File file) throws IOException {
        Element root;
        try {
            // Any parse or I/O failure, including a missing or malformed file, becomes an
            // IOException saying the file is not a project.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Not an ElriVo project: " + file + " (" + e.getMessage() + ")", e);
        }
        if (!ROOT.equals(root.getTagName())) {
            throw new IOException("Not an ElriVo project: " + file);
        }

        // Sections are read in the order write emits them; because children looks one level into
        // every list element of the root, an item is found whichever list element holds it.
        ElriVoProject project = new ElriVoProject();
        for (Element e : children(root, "track")) {
            // Stays null unless a connections element exists; with several, each replaces the map
            // before it, so only the last one is kept.
            Map<String, String> connections = null;
            for (Element c : children(e, "connections")) {
                connections = new LinkedHashMap<>();
                for (Element connection : children(c, "connection")) {
                    // LinkedHashMap keeps connection order, and a repeated entry keeps its last
                    // exit.
                    connections.put(str(connection, "entry"), str(connection, "exit"));
                }
            }
            // LinkedHashSet keeps shed order and collapses repeated connectors into one.
            Set<String> sheds = new LinkedHashSet<>();
            for (Element shed : children(e, "shed")) {
                sheds.add(str(shed, "connector"));
            }
            // integer and dbl parse the attribute directly, so a missing x, y, rotation or height
            // throws NumberFormatException, and a missing powerMarker makes valueOf throw; these
            // runtime exceptions leave read unwrapped.
            project.getTrackPlacements().add(new ProjectTrackPlacement(str(e, "guid"), str(e, "trackId"),
                    integer(e, "x"), integer(e, "y"), dbl(e, "rotation"), dbl(e, "heightA"), dbl(e, "heightB"),
                    connections, sheds, TrackPowerMarkerType.valueOf(str(e, "powerMarker")),
                    intOrNull(e, "boosterUid"), str(e, "boosterName")));
        }
        for (Element e : children(root, "flexTrack")) {
            project.getFlexTracks().add(new FlexTrack(str(e, "guid"), dbl(e, "startX"), dbl(e, "startY"),
                    dbl(e, "startAngle"), dbl(e, "endX"), dbl(e, "endY"), dbl(e, "endAngle"),
                    dbl(e, "handleFactor"), dbl(e, "startHeight"), dbl(e, "endHeight")));
        }
        for (Element e : children(root, "feedback")) {
            List<LayoutElementRef> elements = new ArrayList<>();
            for (Element ref : children(e, "element")) {
                elements.add(readRef(ref));
            }
            // bool yields false for a missing attribute, so an absent s88,
            // excludeFromEmergencyStop or unreliable flag reads as false.
            project.getFeedbackDefinitions().add(new FeedbackDefinition(str(e, "guid"), str(e, "name"),
                    bool(e, "s88"), integer(e, "bus"), integer(e, "module"), integer(e, "contact"),
                    bool(e, "excludeFromEmergencyStop"), bool(e, "unreliable"), elements));
        }
        for (Element e : children(root, "block")) {
            List<LayoutElementRef> elements = new ArrayList<>();
            for (Element ref : children(e, "element")) {
                elements.add(readRef(ref));
            }
            List<String> feedbackGuids = new ArrayList<>();
            for (Element feedback : children(e, "feedback")) {
                feedbackGuids.add(str(feedback, "guid"));
            }
            // A missing type makes valueOf throw before the constructor's NORMAL fallback can
            // apply, while a missing direction arrives as null and the constructor turns it into
            // FORWARD.
            BlockDefinition block = new BlockDefinition(str(e, "guid"), str(e, "name"),
                    BlockType.valueOf(str(e, "type")), str(e, "direction"), elements, feedbackGuids);
            // Each position element sets one kind; a repeated kind overwrites the earlier one,
            // since setPosition puts into a map.
            for (Element p : children(e, "position")) {
                block.setPosition(BlockDefinition.PositionKind.valueOf(str(p, "kind")),
                        new BlockDefinition.Position(readRef(p), dbl(p, "distance")));
            }
            project.getBlockDefinitions().add(block);
        }
        for (Element e : children(root, "accessory")) {
            // Address and the three enums may each be absent and come back as null, matching what
            // set omitted on write; a missing guid makes the constructor create a random UUID.
            project.getAccessoryDefinitions().add(new AccessoryDefinition(str(e, "guid"), str(e, "name"),
                    enumOrNull(AccessoryType.class, str(e, "type")), intOrNull(e, "address"),
                    enumOrNull(AccessoryProtocol.class, str(e, "protocol")),
                    enumOrNull(AccessoryState.class, str(e, "state")), e.hasAttribute("ref") ? readRef(e) : null));
        }
        for (Element e : children(root, "locomotive")) {
            project.getLocomotives().add(readLocomotive(e));
        }
        for (Element e : children(root, "train")) {
            // Every train attribute goes through str, so any missing one becomes null instead of
            // failing.
            project.getTrains().add(new SimpleTrain(str(e, "id"), str(e, "name"), str(e, "locomotive"),
                    str(e, "feedback"), str(e, "command"), str(e, "direction")));
        }
        for (Element e : children(root, "queuedMove")) {
            // A queued move is rebuilt through setters on an empty instance rather than a
            // constructor.
            ProjectQueuedTrainMove move = new ProjectQueuedTrainMove();
            move.setTrainGuid(str(e, "train"));
            move.setSourceBlockGuid(str(e, "source"));
            move.setFinalDestinationBlockGuid(str(e, "destination"));
            move.setSourceExitSide(str(e, "exitSide"));
            // speed and routeIndex are plain ints, so both attributes must be present or parsing
            // throws.
            move.setSelectedSpeed(integer(e, "speed"));
            move.setRecycleAtFinalStation(bool(e, "recycle"));
            move.setActiveSavedRouteGuid(str(e, "savedRoute"));
            move.setCurrentRouteIndex(integer(e, "routeIndex"));
            List<String> route = new ArrayList<>();
            for (Element block : children(e, "routeBlock")) {
                route.add(str(block, "guid"));
            }
            // The route list is always set, empty when the move has no routeBlock elements.
            move.setActiveRouteBlockGuids(route);
            project.getQueuedTrainMoves().add(move);
        }
        return project;
    }

    /**
     * Writes every locomotive field as an attribute, storing locomotiveType by its enum name, then
     * each function as a function child; a function's null type or value is left out, so
     * readLocomotive gets it back as null through intOrNull.
     */
    private static void writeLocomotive(Element e, Locomotive l) {
        set(e, "guid", l.getGuid());
        set(e, "name", l.getName());
        set(e, "type", l.getType());
        set(e, "gauge", l.getGauge());
        set(e, "cabin", l.getCabin());
        set(e, "polarity", l.getPolarity());
        set(e, "direction", l.getDirection());
        set(e, "description", l.getDescription());
        set(e, "comment", l.getComment());
        set(e, "brand", l.getBrand());
        set(e, "catalogueNumber", l.getCatalogueNumber());
        set(e, "interfaceName", l.getInterfaceName());
        set(e, "address", l.getAddress());
        set(e, "protocol", l.getProtocol());
        set(e, "speedSteps", l.getSpeedSteps());
        set(e, "lengthCm", l.getLengthCm());
        set(e, "imageFile", l.getImageFile());
        set(e, "functionCount", l.getFunctionCount());
        set(e, "uid", l.getUid());
        set(e, "displayName", l.getDisplayName());
        set(e, "icon", l.getIcon());
        set(e, "maxSpeed", l.getMaxSpeed());
        set(e, "currentSpeed", l.getCurrentSpeed());
        set(e, "volume", l.getVolume());
        set(e, "reverse", l.isReverse());
        set(e, "mfxUid", l.getMfxUid());
        set(e, "rawType", l.getRawType());
        set(e, "length", l.getLength());
        set(e, "feedbackDistanceFront", l.getFeedbackDistanceFront());
        set(e, "feedbackDistanceRear", l.getFeedbackDistanceRear());
        set(e, "functionTemplateId", l.getFunctionTemplateId());
        set(e, "locomotiveType", l.getLocomotiveType().name());
        for (LocomotiveFunction f : l.getFunctions()) {
            Element function = child(e, "function");
            set(function, "number", f.getNumber());
            set(function, "name", f.getName());
            set(function, "functionType", f.getFunctionType());
            set(function, "type", f.getType());
            set(function, "value", f.getValue());
        }
    }

    /**
     * Rebuilds the functions first, in document order, then calls the Locomotive constructor with
     * the attributes in its parameter order. uid and mfxUid are the only nullable integers, so
     * address, speedSteps, maxSpeed and the other ints must be present. The stored type name goes
     * through LocomotiveType.fromXml into withLocomotiveType, whose result is returned.
     */
    private static Locomotive readLocomotive(Element e) {
        List<LocomotiveFunction> functions = new ArrayList<>();
        for (Element f : children(e, "function")) {
            functions.add(new LocomotiveFunction(integer(f, "number"), str(f, "name"), str(f, "functionType"),
                    intOrNull(f, "type"), intOrNull(f, "value")));
        }
        return new Locomotive(str(e, "guid"), str(e, "name"), str(e, "type"), str(e, "gauge"), str(e, "cabin"),
                str(e, "polarity"), str(e, "direction"), str(e, "description"), str(e, "comment"),
                str(e, "brand"), str(e, "catalogueNumber"), str(e, "interfaceName"), integer(e, "address"),
                str(e, "protocol"), integer(e, "speedSteps"), dbl(e, "lengthCm"), str(e, "imageFile"),
                integer(e, "functionCount"), intOrNull(e, "uid"), str(e, "displayName"), str(e, "icon"),
                integer(e, "maxSpeed"), integer(e, "currentSpeed"), integer(e, "volume"), bool(e, "reverse"),
                intOrNull(e, "mfxUid"), str(e, "rawType"), integer(e, "length"),
                integer(e, "feedbackDistanceFront"), integer(e, "feedbackDistanceRear"), functions,
                str(e, "functionTemplateId"))
                .withLocomotiveType(LocomotiveType.fromXml(str(e, "locomotiveType")));
    }

    /**
     * Stores a reference as two attributes, ref for the element type and refGuid for the guid, so
     * it can share an element that also has other attributes.
     */
    private static void writeRef(Element e, LayoutElementRef ref) {
        set(e, "ref", ref.type());
        set(e, "refGuid", ref.guid());
    }

    /**
     * A missing ref attribute makes valueOf throw, while a missing refGuid gives a reference with
     * a null guid.
     */
    private static LayoutElementRef readRef(Element e) {
        return new LayoutElementRef(LayoutElementType.valueOf(str(e, "ref")), str(e, "refGuid"));
    }

    private static Element child(Element parent, String name) {
        // Created in the parent's document and appended last, so children keep the order they are
        // written in.
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    /** Direct children with the given name, or, for the root, the children of its lists. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        // Walks direct child nodes in document order, skipping text and other non-element nodes.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                // Recursion happens only when the parent is the root element, whose parent is the
                // Document, and goes one level deep: for children(root, "block"), the blocks list
                // yields its block elements, but the feedback children of each block stay out of
                // reach for children(root, "feedback").
                if (e.getTagName().equals(name)) result.add(e);
                else if (parent.getParentNode() instanceof Document) result.addAll(children(e, name));
            }
        }
        return result;
    }

    private static void set(Element e, String name, Object value) {
        // Null values are skipped, so an absent attribute stands for null; anything else is stored
        // as its toString, which for the accessory, layout element and position kind enums is the
        // constant name that valueOf reads back, and for a double such as 90.0 is text that parses
        // back to the same value.
        if (value != null) e.setAttribute(name, value.toString());
    }

    private static String str(Element e, String name) {
        // hasAttribute separates a missing attribute from a present one, so absence maps back to
        // null.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static int integer(Element e, String name) {
        // A missing or non-numeric value throws NumberFormatException.
        return Integer.parseInt(e.getAttribute(name));
    }

    private static Integer intOrNull(Element e, String name) {
        // An absent attribute yields null, but a present non-numeric one still throws
        // NumberFormatException.
        return e.hasAttribute(name) ? Integer.valueOf(e.getAttribute(name)) : null;
    }

    private static double dbl(Element e, String name) {
        // A missing or non-numeric value throws NumberFormatException.
        return Double.parseDouble(e.getAttribute(name));
    }

    private static boolean bool(Element e, String name) {
        // Never throws: only the text true, in any letter case, gives true, and everything else,
        // including a missing attribute, gives false.
        return Boolean.parseBoolean(e.getAttribute(name));
    }

    private static <E extends Enum<E>> E enumOrNull(Class<E> type, String value) {
        // A null name yields null, but an unknown name still makes Enum.valueOf throw
        // IllegalArgumentException.
        return value == null ? null : Enum.valueOf(type, value);
    }
}
