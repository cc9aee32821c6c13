/*
 * Immutable record of one locomotive's settings: identity, decoder and protocol data, speed
 * values, volume and an optional list of function definitions. The two shorter constructors chain
 * into the full one, filling absent object fields with null, absent numbers with zero or false,
 * and the function list with an empty list. The full constructor copies the given function list
 * into an unmodifiable list, so later changes to the caller's list are not seen. summary and
 * describeFunctions give a compact one-line form, while toString prints labelled field values
 * including the function list.
 */
package app.locomotive;

import support.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocomotiveDefinition {

    private final String name;
    private final String type;
    private final String gauge;
    private final String cabin;
    private final String polarity;
    private final String direction;
    private final String decoderType;
    private final String decoderName;
    private final String interfaceName;
    private final int address;
    private final String protocol;
    private final int speedSteps;
    private final double lengthCm;
    private final String imageFile;
    private final int functionCount;
    /**
     * Boxed so null can mean no uid was given; summary prints that case as "-".
     */
    private final Integer uid;
    private final String displayName;
    private final String icon;
    private final int maxSpeed;
    private final int currentSpeed;
    private final int volume;
    private final boolean reverse;
    /**
     * Null when absent; both shorter constructors leave it null.
     */
    private final Integer mfxUid;
    private final String rawType;
    private final List<LocomotiveFunctionDefinition> functions;

    public LocomotiveDefinition(
            String name,
            String type,
            String gauge,
            String cabin,
            String polarity,
            String direction,
            String decoderType,
            String decoderName,
            String interfaceName,
            int address,
            String protocol,
            int speedSteps,
            double lengthCm,
            String imageFile,
            int functionCount) {
        // Defaults for the fields this signature lacks: uid, displayName, icon, mfxUid and rawType
        // null, maxSpeed, currentSpeed and volume 0, reverse false, and no functions.
        this(name,
                type,
                gauge,
                cabin,
                polarity,
                direction,
                decoderType,
                decoderName,
                interfaceName,
                address,
                protocol,
                speedSteps,
                lengthCm,
                imageFile,
                functionCount,
                null,
                null,
                null,
                0,
                0,
                0,
                false,
                null,
                null,
                Collections.emptyList());
    }

    public LocomotiveDefinition(
            String name,
            String type,
            String gauge,
            String cabin,
            String polarity,
            String direction,
            String decoderType,
            String decoderName,
            String interfaceName,
            int address,
            String protocol,
            int speedSteps,
            double lengthCm,
            String imageFile,
            int functionCount,
            Integer uid,
            String displayName,
            String icon,
            int maxSpeed,
            int currentSpeed,
            int volume,
            boolean reverse,
            Integer mfxUid,
            String rawType) {
        // Identical to the full constructor with an empty function list.
        this(name,
                type,
                gauge,
                cabin,
                polarity,
                direction,
                decoderType,
                decoderName,
                interfaceName,
                address,
                protocol,
                speedSteps,
                lengthCm,
                imageFile,
                functionCount,
                uid,
                displayName,
                icon,
                maxSpeed,
                currentSpeed,
                volume,
                reverse,
                mfxUid,
                rawType,
                Collections.emptyList());
    }

    public LocomotiveDefinition(
            String name,
            String type,
            String gauge,
            String cabin,
            String polarity,
            String direction,
            String decoderType,
            String decoderName,
            String interfaceName,
            int address,
            String protocol,
            int speedSteps,
            double lengthCm,
            String imageFile,
            int functionCount,
            Integer uid,
            String displayName,
            String icon,
            int maxSpeed,
            int currentSpeed,
            int volume,
            boolean reverse,
            Integer mfxUid,
            String rawType,
            List<LocomotiveFunctionDefinition> functions
    ) {
        this.name = name;
        this.type = type;
        this.gauge = gauge;
        this.cabin = cabin;
        this.polarity = polarity;
        this.direction = direction;
        this.decoderType = decoderType;
        this.decoderName = decoderName;
        this.interfaceName = interfaceName;
        this.address = address;
        this.protocol = protocol;
        this.speedSteps = speedSteps;
        this.lengthCm = lengthCm;
        this.imageFile = imageFile;
        // Stored as given and never checked against the functions list; the two can differ, and
        // summary prints both.
        this.functionCount = functionCount;
        this.uid = uid;
        this.displayName = displayName;
        this.icon = icon;
        this.maxSpeed = maxSpeed;
        this.currentSpeed = currentSpeed;
        this.volume = volume;
        this.reverse = reverse;
        this.mfxUid = mfxUid;
        this.rawType = rawType;
        // A null list becomes empty; otherwise the copy detaches the record from the caller's list
        // and the wrapper makes it read-only.
        this.functions = functions == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(functions));

        if (LocomotiveFunctionDefinition.getStringKey () == null) {
            Strings.setStringKey("ItW77b");
        }
    }

    public List<LocomotiveFunctionDefinition> getFunctions() {
        // Returns the stored list itself; add or remove calls throw UnsupportedOperationException,
        // including on the empty default.
        return functions;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getGauge() {
        return gauge;
    }

    public String getCabin() {
        return cabin;
    }

    public String getPolarity() {
        return polarity;
    }

    public String getDirection() {
        return direction;
    }

    public String getDecoderType() {
        return decoderType;
    }

    public String getDecoderName() {
        return decoderName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public int getAddress() {
        return address;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getSpeedSteps() {
        return speedSteps;
    }

    public double getLengthCm() {
        return lengthCm;
    }

    public String getImageFile() {
        return imageFile;
    }

    public int getFunctionCount() {
        return functionCount;
    }

    public Integer getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIcon() {
        return icon;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public int getCurrentSpeed() {
        return currentSpeed;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isReverse() {
        return reverse;
    }

    public Integer getMfxUid() {
        return mfxUid;
    }

    public String getRawType() {
        return rawType;
    }

    /**
     * Fields are joined with single spaces; null strings show as "null" through concatenation,
     * e.g. a missing icon prints icon=null.
     */
    public String summary() {
        return "name=" + name
                + " displayName=" + displayName
                + " uid=" + formatUid(uid)
                + " address=" + address
                + " protocol=" + protocol
                + " speedSteps=" + speedSteps
                + " functions=" + functionCount
                + " functionDetails=" + describeFunctions()
                + " icon=" + icon
                + " rawType=" + rawType;
    }

    public String describeFunctions() {
        if (functions == null || functions.isEmpty()) {
            // An empty list still renders as brackets, so summary always shows a bracketed list.
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < functions.size(); i++) {
            LocomotiveFunctionDefinition function = functions.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            // Example: function 5 with type 3 and no value renders as F5:type=3, and two entries
            // give [F0:type=1, F5:type=3].
            sb.append("F").append(function.getNumber());
            if (function.getType() != null) {
                sb.append(":type=").append(function.getType());
            }
            if (function.getValue() != null) {
                sb.append(":value=").append(function.getValue());
            }
        }
        sb.append(']');
        return sb.toString();
    }

    private String formatUid(Integer uid) {
        if (uid == null) {
            return "-";
        }
        // toHexString reads the int as unsigned and does not pad, so 26 gives 0x1A and -1 gives
        // 0xFFFFFFFF.
        return "0x" + Integer.toHexString(uid).toUpperCase();
    }

    @Override
    public String toString() {
        // Unlike summary, the uid appears in decimal and functions through their own toString.
        return "LocomotiveDefinition{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", gauge='" + gauge + '\'' +
                ", cabin='" + cabin + '\'' +
                ", polarity='" + polarity + '\'' +
                ", direction='" + direction + '\'' +
                ", interfaceName='" + interfaceName + '\'' +
                ", address=" + address +
                ", protocol='" + protocol + '\'' +
                ", speedSteps=" + speedSteps +
                ", lengthCm=" + lengthCm +
                ", imageFile='" + imageFile + '\'' +
                ", functionCount=" + functionCount +
                ", uid=" + uid +
                ", displayName='" + displayName + '\'' +
                ", icon='" + icon + '\'' +
                ", maxSpeed=" + maxSpeed +
                ", currentSpeed=" + currentSpeed +
                ", volume=" + volume +
                ", reverse=" + reverse +
                ", mfxUid=" + mfxUid +
                ", rawType='" + rawType + '\'' +
                ", functions=" + functions +
                '}';
    }
}
