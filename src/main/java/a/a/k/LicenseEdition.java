/*
 * Lists the four license editions and parses an edition from text, with null or blank text meaning
 * DEMO. It also keeps one static string array that other classes read and replace.
 */
package a.a.k;

public enum LicenseEdition {

	DEMO, STANDARD, PLUS, ENTERPRISE;

	private static String[] cache;

	static {
		setCache(null);
	}

	public static LicenseEdition fromString(String value) {
		if (value == null || value.isBlank())
			return DEMO;
		// Trims and upper-cases the text, so " plus " gives PLUS. Any other name makes valueOf
		// throw IllegalArgumentException.
		return LicenseEdition.valueOf(value.trim().toUpperCase());
	}

	public static void setCache(String[] cache) {
		LicenseEdition.cache = cache;
	}

	public static String[] getCache() {
		return cache;
	}
}
