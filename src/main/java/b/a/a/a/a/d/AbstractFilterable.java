package b.a.a.a.a.d;

/**
 * Static marker holder. Empty (null) until something sets it; a normal run never does.
 */
public final class AbstractFilterable {

	private static int[] value;

	private AbstractFilterable() {
	}

	public static int[] a() {
		return value;
	}

	public static void b(int[] value) {
		AbstractFilterable.value = value;
	}
}
