package app.util;

/**
 * Static marker holder. Empty (null) until something sets it; a normal run never does.
 */
public final class Strings {

    private static String tag;

    private Strings() {
    }

    public static String getTag() {
        return tag;
    }

    public static void setTag(String tag) {
        Strings.tag = tag;
    }
}
