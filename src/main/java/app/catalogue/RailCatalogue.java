/*
 * Builds an immutable catalogue from an XML file. read() parses the document and turns every track
 * element into a TrackDefinition with its connectors and a TrackGeometry, then passes the list to
 * the constructor, which copies it. Optional measures go through number(), so a missing attribute
 * becomes null rather than an error. Any parsing or conversion failure is wrapped into one
 * IOException that names the file.
 */
package app.catalogue;

import app.track.TrackConnector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A track catalogue: its name, scale, track system and pieces, read from an XML catalogue file
 * (a {@code catalogue} element holding {@code track} elements with their {@code connector}s).
 */
public final class RailCatalogue {

    private final String name;
    private final String scale;
    private final String system;
    private final List<TrackDefinition> tracks;

    public RailCatalogue(String name, String scale, String system, List<TrackDefinition> tracks) {
        this.name = name;
        this.scale = scale;
        this.system = system;
        // List.copyOf gives an unmodifiable copy, so callers of getTracks cannot change the
        // catalogue; it throws on a null list or a null element.
        this.tracks = List.copyOf(tracks);
    }

    public static RailCatalogue read(File file) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            List<TrackDefinition> tracks = new ArrayList<>();
            // getElementsByTagName searches all descendants, so track elements are found at any
            // depth below the root, in document order.
            NodeList trackNodes = root.getElementsByTagName("track");
            for (int i = 0; i < trackNodes.getLength(); i++) {
                Element track = (Element) trackNodes.item(i);
                List<TrackConnector> connectors = new ArrayList<>();
                // This also searches all descendants of this track, so a connector nested anywhere
                // inside it belongs to it.
                NodeList connectorNodes = track.getElementsByTagName("connector");
                for (int j = 0; j < connectorNodes.getLength(); j++) {
                    Element c = (Element) connectorNodes.item(j);
                    // The x, y and angle attributes are required: a missing one reads as an empty
                    // string, which Double.parseDouble rejects, and the catch below turns that
                    // into an IOException.
                    connectors.add(new TrackConnector(c.getAttribute("id"), Double.parseDouble(c.getAttribute("x")),
                            Double.parseDouble(c.getAttribute("y")), Double.parseDouble(c.getAttribute("angle"))));
                }
                // TrackType.valueOf needs the exact constant name, e.g. "TURNOUT_LEFT"; any other
                // text throws IllegalArgumentException, which is reported as an IOException.
                tracks.add(new TrackDefinition(track.getAttribute("id"), TrackType.valueOf(track.getAttribute("type")),
                        new TrackGeometry(number(track, "length"), number(track, "radius"), number(track, "angle")),
                        connectors));
            }
            return new RailCatalogue(root.getAttribute("name"), root.getAttribute("scale"),
                    root.getAttribute("system"), tracks);
        } catch (Exception e) {
            // Catching Exception covers parser setup, XML syntax, number and enum errors alike;
            // the cause is kept for the stack trace.
            throw new IOException("Could not read catalogue " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * An absent attribute gives null, e.g. a straight piece without a radius; a present but
     * non-numeric value throws NumberFormatException.
     */
    private static Double number(Element e, String name) {
        return e.hasAttribute(name) ? Double.valueOf(e.getAttribute(name)) : null;
    }

    public String getName() {
        return name;
    }

    public String getScale() {
        return scale;
    }

    public String getSystem() {
        return system;
    }

    public List<TrackDefinition> getTracks() {
        return tracks;
    }
}
