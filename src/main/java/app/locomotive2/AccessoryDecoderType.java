/*
 * Decoder types an accessory record can carry, UNKNOWN among them.
 */
package app.locomotive2;

public enum AccessoryDecoderType {
    DCC,
    MOTOROLA,
    MFX,
    UNKNOWN
}
