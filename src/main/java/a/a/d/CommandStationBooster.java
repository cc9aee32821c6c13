package a.a.d;

/**
 * A booster the command station reported, by uid and name.
 */
public final class CommandStationBooster {

    private final int uid;
    private final String name;

    public CommandStationBooster(int uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (0x" + String.format("%08X", uid) + ")";
    }
}
