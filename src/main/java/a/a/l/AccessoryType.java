package a.a.l;

/**
 * Kind of accessory. Turnouts are set straight or diverging, crossings have no control, and
 * signals and decouplers are toggled.
 */
public enum AccessoryType {
    TURNOUT,
    CROSSING,
    SIGNAL,
    DECOUPLER
}
