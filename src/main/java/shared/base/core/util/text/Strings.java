package shared.base.core.util.text;

/**
 * Static marker holder. Empty (null) until something sets it; a normal run never does.
 */
public final class Strings {

    private static String registered;

    private Strings() {
    }

    public static void register(String value) {
        registered = value;
    }
}
