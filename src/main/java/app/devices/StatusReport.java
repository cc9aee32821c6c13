package app.devices;

/**
 * Statusbericht eines Moduls.
 */
public record StatusReport(int modId, int extId, int cs1, int cs2, int cs3) {
}
