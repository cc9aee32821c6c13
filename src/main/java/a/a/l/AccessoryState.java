package a.a.l;

/** Position of an accessory; LEFT and RIGHT are the side branches of a three-way turnout. */
public enum AccessoryState {
    STRAIGHT,
    DIVERGING,
    LEFT,
    RIGHT
}
