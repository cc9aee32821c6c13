/*
 * Immutable description of one numbered locomotive function whose optional type and value are null
 * when absent, and which LocomotiveDefinition renders as F, the number, then type and value parts
 * when present.
 */
package app.locomotive;

public class LocomotiveFunctionDefinition {

    private final int number;
    /**
     * Boxed so null can mark a missing type; describeFunctions then omits the type part.
     */
    private final Integer type;
    private final Integer value;

    public LocomotiveFunctionDefinition(int number, Integer type, Integer value) {
        this.number = number;
        this.type = type;
        this.value = value;
    }

    public int getNumber() {
        return number;
    }

    public Integer getType() {
        return type;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "LocomotiveFunctionDefinition{" +
                "number=" + number +
                ", type=" + type +
                ", value=" + value +
                '}';
    }

    private static String stringKey;
    public static void setStringKey(String stringKey) {
        LocomotiveFunctionDefinition.stringKey = stringKey;
    }
    public static String getStringKey() {
        return stringKey;
    }
    static {
        if (getStringKey() == null) {setStringKey("WXO4Zb");}
    }
}
