package support;

/**
 * Static marker holder. Empty (null) until something sets it; a normal run never does.
 */
public final class Strings {

    private static String stringKey;

    private Strings() {
    }

    public static String getStringKey() {
        return stringKey;
    }

    public static void setStringKey(String stringKey) {
        Strings.stringKey = stringKey;
    }
}
