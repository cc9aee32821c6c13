/*
 * Lists the declared locomotive kinds with display names, and reads them from stored text without
 * regard to case.
 */
package a.a.l;

/**
 * Declared type of a locomotive or rail car.
 */
public enum LocomotiveType {
    STEAM("Steam"),
    DIESEL("Diesel"),
    ELECTRIC("Electric"),
    RAILCAR("Railcar"),
    OTHER("Other");

    private final String displayName;

    LocomotiveType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static LocomotiveType fromXml(String value) {
        if (value == null || value.isBlank()) return OTHER;
        // Matches the constant name, not the display name. " diesel " gives DIESEL, and null,
        // blank or unknown text gives OTHER.
        String normalized = value.trim().toUpperCase();
        for (LocomotiveType type : values()) {
            if (type.name().equals(normalized)) {
                return type;
            }
        }
        return OTHER;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
