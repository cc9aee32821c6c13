package app.locomotive;

import app.locomotive2.AccessoryDecoderType;

/**
 * Immutable accessory ("artikel") entry of a CS3 accessory file.
 */
public class AccessoryRecord {

    private final Integer id;
    private final String name;
    private final String type;
    private final AccessoryDecoderType dectyp;
    private final int stellung;
    private final int schaltzeit;
    private final String decoder;
    private final Integer sid;
    private final Integer mfxUid;

    public AccessoryRecord(Integer id, String name, String type, AccessoryDecoderType dectyp, int stellung,
                           int schaltzeit, String decoder, Integer sid, Integer mfxUid) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.dectyp = dectyp;
        this.stellung = stellung;
        this.schaltzeit = schaltzeit;
        this.decoder = decoder;
        this.sid = sid;
        this.mfxUid = mfxUid;
    }

    /**
     * The accessory's id as the file states it, which is its CS3 uid.
     */
    public int getUid() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The accessory kind as the file names it (typ).
     */
    public String getType() {
        return type;
    }

    /**
     * The decoder type (dectyp).
     */
    public AccessoryDecoderType getProtocol() {
        return dectyp;
    }

    /**
     * The position (stellung).
     */
    public int getPosition() {
        return stellung;
    }



    @Override
    public String toString() {
        return "AccessoryRecord{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", dectyp=" + dectyp +
                ", stellung=" + stellung +
                ", schaltzeit=" + schaltzeit +
                ", decoder='" + decoder + '\'' +
                ", sid=" + sid +
                ", mfxUid=" + mfxUid +
                '}';
    }
}
