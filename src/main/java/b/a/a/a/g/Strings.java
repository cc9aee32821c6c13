package b.a.a.a.g;

/**
 * Static marker holder. Empty (null) until something sets it; a normal run never does.
 */
public final class Strings {

	private static String value;

	private Strings() {
	}

	public static String b() {
		return value;
	}

	public static void b(String value) {
		Strings.value = value;
	}
}
