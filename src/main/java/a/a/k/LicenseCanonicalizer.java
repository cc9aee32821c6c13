/*
 * Turns a LicenseInfo into a fixed text form: one key=value line per field in a set order, joined
 * by newline characters. Null strings and dates become empty values, and the features are sorted
 * by enum name, so the same content always gives the same text whatever order the set iterates in.
 */
package a.a.k;

import b.a.a.a.g.Strings;

import java.util.Comparator;
import java.util.stream.Collectors;

public final class LicenseCanonicalizer {

	private LicenseCanonicalizer() {
	}

	public static String canonicalize(LicenseInfo info) {
		String[] features = LicenseEdition.getCache();
		// Sorting by name means two sets holding the same features in different iteration order
		// give the same line, such as "A,B". An empty set gives "features=" with nothing after it.
		String featureLine = info.getFeatures().stream().sorted(Comparator.comparing(Enum::name))
				.map(Enum::name).collect(Collectors.joining(","));

		// Numbers are written in decimal, such as "maxBlocks=0". Dates use LocalDate.toString,
		// which is ISO year-month-day.
		String s = String.join("\n", "product=" + nullToEmpty(info.getProduct()),
				"licenseId=" + nullToEmpty(info.getLicenseId()),
				"customerName=" + nullToEmpty(info.getCustomerName()),
				"bankNote=" + nullToEmpty(info.getBankNote()),
				"email=" + nullToEmpty(info.getEmail()),
				"edition=" + (info.getEdition() == null ? "" : info.getEdition().name()),
				"maxLayouts=" + info.getMaxLayouts(), "maxLocomotives=" + info.getMaxLocomotives(),
				"maxBlocks=" + info.getMaxBlocks(),
				"issuedAt=" + (info.getIssuedAt() == null ? "" : info.getIssuedAt().toString()),
				"expiresAt=" + (info.getExpiresAt() == null ? "" : info.getExpiresAt().toString()),
				"features=" + featureLine);
		// When Strings.b() returns non-null, the shared LicenseEdition array is replaced by a new
		// two-element array, which LicenseInfo.equals reads.
		if (Strings.b() != null) {
			LicenseEdition.setCache(new String[2]);
		}
		return s;
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
