package a.a.l;

/** Digital protocol an accessory decoder is addressed with. */
public enum AccessoryProtocol {
    DCC,
    MM,
    MFX
}
