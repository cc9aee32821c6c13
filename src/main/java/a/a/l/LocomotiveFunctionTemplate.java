/*
 * Holds a named set of function entries and turns them into locomotive functions, either fresh or
 * merged onto a locomotive's existing functions. Both conversions walk a sorted copy of the
 * entries, ordered by sort order and then by function number, and skip null or hidden entries. The
 * stored entry list keeps its own order. The id is trimmed and lowercased, and the GUID is
 * replaced by a random UUID whenever it would be null or blank.
 */
package a.a.l;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Named template for locomotive functions.
 *
 * <p>Entries are applied in sort order, then by function number. Only visible entries produce
 * functions.</p>
 */
public class LocomotiveFunctionTemplate {

    /**
     * Starts as a random UUID, so a template made by either constructor already has a GUID before
     * setGuid is called.
     */
    private String guid = UUID.randomUUID().toString();
    private String id;
    private String name;
    private String description;
    private String manufacturer;
    private String decoderFamily;
    /**
     * The one list instance is filled in place by setEntries and addEntry, and getEntries returns
     * this same live list.
     */
    private final List<LocomotiveFunctionTemplateEntry> entries = new ArrayList<>();

    public LocomotiveFunctionTemplate() {
    }

    public LocomotiveFunctionTemplate(String id, String name) {
        this.id = normalizeId(id);
        this.name = name;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        // Null or blank input gets a fresh random UUID and other input is trimmed, so the GUID
        // never becomes null or blank.
        this.guid = guid != null && !guid.isBlank() ? guid.trim() : UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = normalizeId(id);
    }

    private String normalizeId(String id) {
        // Example: " Steam-Set " becomes "steam-set", while null, "" or "   " become null.
        return id == null || id.isBlank() ? null : id.trim().toLowerCase();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getDecoderFamily() {
        return decoderFamily;
    }

    public void setDecoderFamily(String decoderFamily) {
        this.decoderFamily = decoderFamily;
    }

    public List<LocomotiveFunctionTemplateEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<LocomotiveFunctionTemplateEntry> functionEntries) {
        entries.clear();
        if (functionEntries != null) {
            entries.addAll(functionEntries);
        }
    }

    public void addEntry(LocomotiveFunctionTemplateEntry entry) {
        // Null entries are ignored here, but setEntries copies whatever the given list holds.
        if (entry != null) entries.add(entry);
    }

    public List<LocomotiveFunction> createLocomotiveFunctions() {
        List<LocomotiveFunction> result = new ArrayList<>();
        for (LocomotiveFunctionTemplateEntry entry : sortedEntries()) {
            // Hidden entries produce nothing, so the result can be shorter than the entry list.
            if (entry != null && entry.isVisible()) {
                result.add(entry.toLocomotiveFunction());
            }
        }
        return result;
    }

    public List<LocomotiveFunction> applyToExistingFunctions(List<LocomotiveFunction> existingFunctions) {
        // Indexes existing functions by number. If two functions share a number, the later one
        // wins, and null functions are skipped.
        Map<Integer, LocomotiveFunction> byNumber = new LinkedHashMap<>();
        if (existingFunctions != null) {
            for (LocomotiveFunction function : existingFunctions) {
                if (function == null) continue;
                byNumber.put(function.getNumber(), function);
            }
        }

        List<LocomotiveFunction> result = new ArrayList<>();
        for (LocomotiveFunctionTemplateEntry entry : sortedEntries()) {
            if (entry == null || !entry.isVisible()) continue;

            // Each visible entry gets the existing function with its number, or null if there is
            // none. Existing functions whose number has no visible entry are left out of the
            // result.
            result.add(entry.applyToExistingFunction(byNumber.get(entry.getFunctionNumber())));
        }
        return result;
    }

    private List<LocomotiveFunctionTemplateEntry> sortedEntries() {
        // Sorts a copy, so the stored order stays the same. Example: (sort 1, F3), (sort 0, F5),
        // (sort 1, F0) are applied as F5, F0, F3.
        List<LocomotiveFunctionTemplateEntry> result = new ArrayList<>(entries);
        result.sort(Comparator
                .comparingInt(LocomotiveFunctionTemplateEntry::getSortOrder)
                .thenComparingInt(LocomotiveFunctionTemplateEntry::getFunctionNumber));
        return result;
    }

    @Override
    public String toString() {
        // Blank or null names show a fixed placeholder.
        return name == null || name.isBlank() ? "(unnamed function template)" : name;
    }
}
