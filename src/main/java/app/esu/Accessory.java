/*
 * Mutable holder for one station accessory. The id is fixed at construction, the three name lines
 * start empty until the setters replace them, and address extensions accumulate in arrival order.
 * Its only output is toString().
 */
package app.esu;

import java.util.ArrayList;
import java.util.List;

/** An accessory object of the station with its three name lines and address extensions. */
public class Accessory {

    private final int id;
    private String name1 = "";
    private String name2 = "";
    private String name3 = "";
    /**
     * Each call to addAddressExtension appends, and duplicates are kept.
     */
    private final List<String> addressExtensions = new ArrayList<>();

    public Accessory(int id) {
        this.id = id;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public void addAddressExtension(String value) {
        addressExtensions.add(value);
    }

    @Override
    public String toString() {
        return "Accessory{id=" + id + ", name1='" + name1 + "', name2='" + name2 + "', name3='" + name3
                + "', addrext=" + addressExtensions + '}';
    }
}
