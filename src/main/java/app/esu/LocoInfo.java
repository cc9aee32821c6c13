/*
 * Immutable value for one locomotive line as LocoLister parses it. The address is null when the
 * line had no addr entry, and the name and protocol are null when their entries are missing.
 * toString shows all four fields.
 */
package app.esu;

/** One locomotive line of the station's list: object id, address, name and protocol. */
public class LocoInfo {

    private final int id;
    private final Integer address;
    private final String name;
    private final String protocol;

    public LocoInfo(int id, Integer address, String name, String protocol) {
        this.id = id;
        this.address = address;
        this.name = name;
        this.protocol = protocol;
    }

    public int getId() {
        return id;
    }

    public Integer getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return "LocoInfo{id=" + id + ", address=" + address + ", name='" + name + "', protocol=" + protocol + '}';
    }
}
