/*
 * Collects what one TCD/TCDZ import read: the source file and entry, the root element and version,
 * and lists of feedbacks, blocks, accessories, locomotives, layout items and routes. Readers fill
 * it through the setters and add methods, checks and views read it through the getters, and
 * buildSummary renders plain-text counts. A static Strings array belongs to the class, not to any
 * instance. It is read and set through the static accessors here and is also read by LayoutItem
 * and TcdCatalogueChecker.
 */
package app.tcd;

import common.text.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TcdImportModel
{
    private File file;
    private String sourceEntry;
    private String rootElement;
    private String version;

    /**
     * Static, so a single value is shared by every model in the process, and setting it affects
     * all readers at once.
     */
    private static Strings[] sharedStrings;
    private final List<Feedback> feedbacks = new ArrayList<>();
    private final List<TrackBlock> blocks = new ArrayList<>();
    private final List<Accessory> accessories = new ArrayList<>();
    private final List<Locomotive2> locomotives = new ArrayList<>();
    private final List<LayoutItem> layoutItems = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();

    static { if (getSharedStrings() != null) setSharedStrings(new Strings[4]); }

    public File getFile() { return file; }
    public void setFile(File file) { this.file = file; }

    public String getSourceEntry() { return sourceEntry; }
    public void setSourceEntry(String sourceEntry) { this.sourceEntry = sourceEntry; }

    public String getRootElement() { return rootElement; }
    public void   setRootElement(String rootElement) { this.rootElement = rootElement; }
    public String getVersion() { return version; }
    public void   setVersion(String version) { this.version = version; }

    /**
     * Ignores null arguments instead of storing them, and every add method follows the same rule,
     * so these lists never contain null.
     */
    public void addRoute(Route route) { if (route != null) routes.add(route); }
    /**
     * Returns a read-only view backed by the list, so later additions show through but callers
     * cannot change it.
     */
    public List<Route> getRoutes() { return Collections.unmodifiableList(routes); }

    public void addFeedback(Feedback feedback) { if (feedback != null) feedbacks.add(feedback); }
    public void addBlock(TrackBlock block) { if (block != null) blocks.add(block); }
    public void addAccessory(Accessory accessory) { if (accessory != null) accessories.add(accessory); }
    public void addLocomotive(Locomotive2 locomotive) { if (locomotive != null) locomotives.add(locomotive); }
    public void addLayoutItem(LayoutItem item) { if (item != null) layoutItems.add(item); }

    public List<Feedback> getFeedbacks()     { return Collections.unmodifiableList(feedbacks); }
    public List<TrackBlock> getBlocks()    { return Collections.unmodifiableList(blocks); }
    public List<Accessory> getAccessories() { return Collections.unmodifiableList(accessories); }
    public List<Locomotive2> getLocomotives() { return Collections.unmodifiableList(locomotives); }
    public List<LayoutItem> getLayoutItems() { return Collections.unmodifiableList(layoutItems); }

    /**
     * Prints "(null)" for the source file when none is set and omits the source entry line when it
     * is null or blank. A null root element or version is appended as the text "null". The counts
     * cover five lists, from feedbacks to layout items.
     */
    public String buildSummary() {
        StringBuilder sb = new StringBuilder();

        Strings[] strings0 = TcdImportModel.getSharedStrings();
        sb.append("TCD import summary\n");
        sb.append("==================\n");
        Strings[] strings1 = strings0;
        sb.append("Source file     : ").append(file == null ? "(null)" : file.getAbsolutePath()).append('\n');
        if (sourceEntry != null && !sourceEntry.isBlank()) sb.append("Source entry    : ").append(sourceEntry).append('\n');
        sb.append("Root element    : ").append(rootElement).append('\n');
        sb.append("Version         : ").append(version).append('\n');
        sb.append("Feedbacks       : ").append(feedbacks.size()).append('\n');
        sb.append("Blocks          : ").append(blocks.size()).append('\n');
        sb.append("Accessories     : ").append(accessories.size()).append('\n');
        sb.append("Locomotives     : ").append(locomotives.size()).append('\n');
        sb.append("Layout items    : ").append(layoutItems.size()).append('\n');
        var string = sb.toString();
        if (strings1 != null) Strings.mark("Drfheb");

        return string;
    }

    /**
     * Replaces the array reference itself, so any array held by a caller is the one all readers
     * then see.
     */
    public static void setSharedStrings(Strings[] sharedStrings) { TcdImportModel.sharedStrings = sharedStrings; }
    public static Strings[] getSharedStrings() { return sharedStrings; }


}
