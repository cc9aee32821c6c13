/*
 * Checks the license value type: its canonical text, its expiry rule, edition parsing, and
 * equality that includes the signature. The license helper builds one fixed PLUS license with two
 * features, so each test varies only the expiry date and the signature.
 */
package a.a.k;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class LicenseTest {

	/**
	 * Only expiresAt and signature vary; customerName is left null so the canonical text shows how
	 * a missing field is written.
	 */
	private static LicenseInfo license(LocalDate expiresAt, String signature) {
		return new LicenseInfo("ElriVo", "L-1", null, "bank", "a@b.c", LicenseEdition.PLUS, 3, 10, 50,
				LocalDate.of(2026, 1, 1), expiresAt,
				EnumSet.of(LicenseFeature.ROUTES, LicenseFeature.AUTOMATIC_DRIVING), signature);
	}

	@Test
	void canonicalTextListsEveryFieldInFixedOrderWithoutNulls() {
		// The expected text fixes the key order and the newline separators, and null fields such
		// as customerName and expiresAt are written as empty values rather than as the word null.
		assertEquals("product=ElriVo\nlicenseId=L-1\ncustomerName=\nbankNote=bank\nemail=a@b.c\nedition=PLUS\n"
				+ "maxLayouts=3\nmaxLocomotives=10\nmaxBlocks=50\nissuedAt=2026-01-01\nexpiresAt=\n"
				+ "features=AUTOMATIC_DRIVING,ROUTES", LicenseCanonicalizer.canonicalize(license(null, "sig")));
	}

	@Test
	void licenseExpiresOnlyAfterItsExpiryDay() {
		LocalDate day = LocalDate.of(2026, 6, 30);
		// The expiry day itself still counts as valid, and only the following day is expired.
		assertFalse(license(day, "s").isExpired(day));
		assertTrue(license(day, "s").isExpired(day.plusDays(1)));
		// A null expiry date means the license does not expire, and checking against a null date
		// also reports not expired.
		assertFalse(license(null, "s").isExpired(day));
		assertFalse(license(day, "s").isExpired(null));
	}

	@Test
	void editionAndSignatureRules() {
		// fromString trims and ignores case: a blank string gives DEMO, " enterprise " gives
		// ENTERPRISE, and an unknown name throws.
		assertEquals(LicenseEdition.DEMO, LicenseEdition.fromString(" "));
		assertEquals(LicenseEdition.ENTERPRISE, LicenseEdition.fromString(" enterprise "));
		assertThrows(IllegalArgumentException.class, () -> LicenseEdition.fromString("gold"));
		// Equality covers the signature, so two licenses with the same fields but different
		// signatures are not equal.
		assertEquals(license(null, "a"), license(null, "a"));
		assertNotEquals(license(null, "a"), license(null, "b"));
	}
}
