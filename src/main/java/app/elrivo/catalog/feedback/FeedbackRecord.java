package app.elrivo.catalog.feedback;

import java.util.Objects;

/**
 * Immutable description of one feedback contact of the command station. Records are compared by
 * value, so the record built for an incoming event equals the configured one of the same address.
 */
public final class FeedbackRecord {

    private final String id;
    private final String name;
    private final boolean s88;
    private final int bus;
    private final int module;
    private final int contact;
    private final String blockName;

    public FeedbackRecord(String id, String name, boolean s88, int bus, int module, int contact, String blockName) {
        this.id = id;
        this.name = name;
        this.s88 = s88;
        this.bus = bus;
        this.module = module;
        this.contact = contact;
        this.blockName = blockName;
    }

    /**
     * The one place that builds the record of an address. Example: an S88 contact on bus 1,
     * module 2, contact 4 gets the id "S88:1:2:4" and the name "S88 1/2/4".
     */
    public static FeedbackRecord of(boolean s88, int bus, int module, int contact) {
        String source = s88 ? "S88" : "CS3";
        return new FeedbackRecord(source + ":" + bus + ":" + module + ":" + contact,
                source + " " + bus + "/" + module + "/" + contact, s88, bus, module, contact, null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isS88() {
        return s88;
    }

    public int getBus() {
        return bus;
    }

    public int getModule() {
        return module;
    }

    public int getContact() {
        return contact;
    }

    public String getBlockName() {
        return blockName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeedbackRecord other)) return false;
        return s88 == other.s88 && bus == other.bus && module == other.module && contact == other.contact
                && Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(blockName, other.blockName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, s88, bus, module, contact, blockName);
    }
}
