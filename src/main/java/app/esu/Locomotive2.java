/*
 * Copies the four fields of a LocoInfo at construction and keeps them fixed. toString prints the
 * id, the name, then the protocol and address in parentheses, e.g. "1000 BR 01 (DCC 3)"; a missing
 * address prints as "null".
 */
package app.esu;

/** A locomotive of the station as the registry keeps it. */
public class Locomotive2 {

    private final int id;
    private final Integer address;
    private final String name;
    private final String protocol;

    public Locomotive2(LocoInfo info) {
        this.id = info.getId();
        this.address = info.getAddress();
        this.name = info.getName();
        this.protocol = info.getProtocol();
    }

    public int getId() {
        return id;
    }

    public Integer getAddress() {
        return address;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return id + " " + name + " (" + protocol + " " + address + ")";
    }
}
