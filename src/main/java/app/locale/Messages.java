package app.locale;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * User interface texts from the messages bundle (messages.properties on the classpath).
 */
public final class Messages {

    private static ResourceBundle bundle = ResourceBundle.getBundle("messages", Locale.ENGLISH);

    private Messages() {
    }

    public static String get(String key) {
        return bundle.getString(key);
    }

    /**
     * Languages without a bundle of their own fall back to the English texts.
     */
    public static void setLocale(Locale locale) {
        bundle = ResourceBundle.getBundle("messages", locale);
    }
}
