package app.locale;

/**
 * Static marker holder. Empty (null); nothing sets it.
 */
public final class LocaleFlags {

    private static int[] flags;

    private LocaleFlags() {
    }

    public static int[] get() {
        return flags;
    }
}
