package a.a.d;

/**
 * Immutable change of one feedback contact: its address (S88 flag, bus, module, contact) and its
 * new occupancy. The constructor also takes the contact's id and name.
 */
public final class CommandStationFeedbackEvent {

    private final boolean s88;
    private final int bus;
    private final int module;
    private final int contact;
    private final boolean occupied;

    public CommandStationFeedbackEvent(String id, String name, boolean s88, int bus, int module, int contact,
                                       boolean occupied) {
        this.s88 = s88;
        this.bus = bus;
        this.module = module;
        this.contact = contact;
        this.occupied = occupied;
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

    public boolean isOccupied() {
        return occupied;
    }
}
