package common.text;

/**
 * Static marker holder. Empty (null) until something sets it; a normal run never does.
 */
public final class Strings
{
    private static String current;

    private Strings() { }

    public static String current() { return current; }

    public static void mark(String value) { current = value; }
}
