/*
 * Holds one protocol packet as header, length and data bytes. The array is stored and returned as
 * given, not copied, and length is kept as passed, independent of data.length.
 */
package app.devices;

/**
 * Protokollpaket: Kopf, Länge und Datenbytes.
 */
public final class Packet {

    private final int header;
    private final int length;
    private final byte[] data;

    public Packet(int header, int length, byte[] data) {
        this.header = header;
        this.length = length;
        this.data = data;
    }

    public int getHeader() {
        return header;
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }
}
