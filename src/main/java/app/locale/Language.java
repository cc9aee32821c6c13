/*
 * Maps each supported language to a lowercase code and a label in its own script. It also resolves
 * a stored code back to a constant, falling back to English.
 */
package app.locale;

public enum Language
{
    ENGLISH  ("en", "English"),
    GERMAN   ("de", "Deutsch"),
    DUTCH    ("nl", "Nederlands"),
    FRENCH   ("fr", "Français"),
    SPANISH  ("es", "Español"),
    ITALIAN  ("it", "Italiano"),
    PORTUGUESE("pt", "Português"),
    POLISH   ("pl", "Polski"),
    CZECH    ("cs", "Čeština"),
    DANISH   ("da", "Dansk"),
    NORWEGIAN("no", "Norsk"),
    SWEDISH  ("sv", "Svenska"),
    FINNISH  ("fi", "Suomi"),
    RUSSIAN  ("ru", "Русский"),
    UKRAINIAN("uk", "Українська"),
    JAPANESE ("ja", "日本語"),
    KOREAN   ("ko", "한국어"),
    CHINESE  ("zh", "中文");

    private final String code;
    private final String label;

    Language(String code, String label) { this.code = code; this.label = label; }

    public String getCode()  { return code; }
    public String getLabel() { return label; }

    /**
     * Returns the native label, not the constant name, so a list of these values shows names such
     * as "Deutsch".
     */
    @Override public String toString() { return label; }

    /**
     * Trims the input and compares it case-insensitively, so " DE " gives GERMAN. A null, blank or
     * unmatched code such as "xx" gives ENGLISH, never null.
     */
    public static Language fromCode(String code) {
        if (code == null || code.isBlank()) return ENGLISH;

        for (Language language : values()) {
            if (language.code.equalsIgnoreCase(code.trim())) return language;
        }

        return ENGLISH;
    }
}
