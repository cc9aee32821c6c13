/*
 * Traction kinds with lenient, case-insensitive parsing.
 */
package app.locomotive2;

public enum LocomotiveType {
    DIESEL,
    ELECTRIC,
    STEAM,
    UNKNOWN;

    public static LocomotiveType fromName(String name) {
        if (name == null) return LocomotiveType.UNKNOWN;
        // Null or unrecognised names give UNKNOWN; for example, "Steam" gives STEAM.
        return switch (name.toLowerCase()) {
            case "electric" -> LocomotiveType.ELECTRIC;
            case "diesel" -> LocomotiveType.DIESEL;
            case "steam" -> LocomotiveType.STEAM;
            default -> LocomotiveType.UNKNOWN;
        };
    }
}
