/*
 * Immutable value object for one feedback contact: its identity, an S88 flag, its bus, module and
 * contact address, an optional block name and an occupancy that may be null.
 */
package a.a.d;

public final class CommandStationFeedbackDefinition {

    private final String id;
    private final String name;
    private final boolean s88;
    private final int bus;
    private final int module;
    private final int contact;
    private final String blockName;
    /**
     * Boxed so it can be null; Cs3CommandStation builds every definition with null here and leaves
     * live occupancy to feedback events.
     */
    private final Boolean occupied;

    public CommandStationFeedbackDefinition(
            String id,
            String name,
            boolean s88,
            int bus,
            int module,
            int contact,
            String blockName,
            Boolean occupied
    ) {
        this.id = id;
        this.name = name;
        this.s88 = s88;
        this.bus = bus;
        this.module = module;
        this.contact = contact;
        this.blockName = blockName;
        this.occupied = occupied;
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

    public Boolean getOccupied() {
        return occupied;
    }

    @Override
    public String toString() {
        // Example: name "Entry", s88 true, bus 0, module 2 and contact 5 give "Entry (S88 bus=0,
        // module=2, contact=5)"; with s88 false the label reads CS3.
        String type = s88 ? "S88" : "CS3";
        return name + " (" + type +
                " bus=" + bus +
                ", module=" + module +
                ", contact=" + contact + ")";
    }
}
