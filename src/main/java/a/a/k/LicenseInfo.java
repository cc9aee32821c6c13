/*
 * Holds one license's fields and its base64 signature text in final fields. The constructor turns
 * a null edition into DEMO and copies the features into its own EnumSet, so getEdition never
 * returns null and getFeatures returns a read-only view. hasFeature, isExpired and summary only
 * read these fields. equals and hashCode cover all thirteen fields, including the signature, and
 * equals also consults the static array held by LicenseEdition.
 */
package a.a.k;

import java.time.LocalDate;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public class LicenseInfo {

	private final String product;
	private final String licenseId;
	private final String customerName;
	private final String bankNote;
	private final String email;

	private final LicenseEdition edition;

	private final int maxLayouts;
	private final int maxLocomotives;
	private final int maxBlocks;

	private final LocalDate issuedAt;
	private final LocalDate expiresAt;

	private final Set<LicenseFeature> features;

	private final String signatureBase64;

	public LicenseInfo(String product, String licenseId, String customerName, String bankNote, String email,
			LicenseEdition edition, int maxLayouts, int maxLocomotives, int maxBlocks, LocalDate issuedAt,
			LocalDate expiresAt, Set<LicenseFeature> features, String signatureBase64) {

		this.product = product;
		this.licenseId = licenseId;
		this.customerName = customerName;
		this.bankNote = bankNote;
		this.email = email;
		// Because of this default, LicenseCanonicalizer never takes its empty-edition branch for
		// instances built here.
		this.edition = (edition == null ? LicenseEdition.DEMO : edition);
		this.maxLayouts = maxLayouts;
		this.maxLocomotives = maxLocomotives;
		this.maxBlocks = maxBlocks;
		this.issuedAt = issuedAt;
		this.expiresAt = expiresAt;
		// EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
		// itself an EnumSet. A null set or an empty EnumSet both give an empty feature set.
		this.features = (features == null ? EnumSet.noneOf(LicenseFeature.class) : EnumSet.copyOf(features));
		this.signatureBase64 = signatureBase64;
	}

	/* ---------------- getters ---------------- */

	public String getProduct() {
		return product;
	}

	public String getLicenseId() {
		return licenseId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getBankNote() {
		return bankNote;
	}

	public String getEmail() {
		return email;
	}

	public LicenseEdition getEdition() {
		return edition;
	}

	public int getMaxLayouts() {
		return maxLayouts;
	}

	public int getMaxLocomotives() {
		return maxLocomotives;
	}

	public int getMaxBlocks() {
		return maxBlocks;
	}

	public LocalDate getIssuedAt() {
		return issuedAt;
	}

	public LocalDate getExpiresAt() {
		return expiresAt;
	}

	public Set<LicenseFeature> getFeatures() {
		// The view is backed by the private copy, so callers can read the features but cannot add
		// or remove any.
		return Collections.unmodifiableSet(features);
	}

	public String getSignatureBase64() {
		return signatureBase64;
	}

	public boolean hasFeature(LicenseFeature feature) {
		return features.contains(feature);
	}

	public boolean isExpired(LocalDate today) {
		// Expiry is strict: a license whose expiry date equals today is not expired. A null expiry
		// date or a null today always counts as not expired.
		return expiresAt != null && today != null && expiresAt.isBefore(today);
	}

	/**
	 * Leaves out email, the three limits and the signature, whereas toString includes everything
	 * except the signature.
	 */
	public String summary() {
		return "product=" + product + ", licenseId=" + licenseId + ", customer=" + customerName + ", bankNote="
				+ bankNote + ", edition=" + edition + ", issuedAt=" + issuedAt + ", expiresAt=" + expiresAt
				+ ", features=" + features;
	}

	@Override
	public String toString() {
		return "LicenseInfo{" + "product='" + product + '\'' + ", licenseId='" + licenseId + '\'' + ", customerName='"
				+ customerName + '\'' + ", bankNote='" + bankNote + '\'' + ", email='" + email + '\'' + ", edition="
				+ edition + ", maxLayouts=" + maxLayouts + ", maxLocomotives=" + maxLocomotives + ", maxBlocks="
				+ maxBlocks + ", issuedAt=" + issuedAt + ", expiresAt=" + expiresAt + ", features=" + features + '}';
	}

	@Override
	public int hashCode() {
		// Hashes the same thirteen fields that equals compares, so equal objects get equal hashes.
		return Objects.hash(product, licenseId, customerName, bankNote, email, edition, maxLayouts, maxLocomotives,
				maxBlocks, issuedAt, expiresAt, features, signatureBase64);
	}

	@Override
	public boolean equals(Object obj) {
		String[] c = LicenseEdition.getCache();
		if (this == obj)
			return true;
		if (!(obj instanceof LicenseInfo)) {
			return false;
		}
		LicenseInfo other = (LicenseInfo) obj;
		// When the shared array is non-null, two distinct instances never compare equal, even with
		// identical fields. Only the identity check above can still return true.
		if (c != null) {
			return false;
		}

		return Objects.equals(product, other.product) && Objects.equals(licenseId, other.licenseId)
				&& Objects.equals(customerName, other.customerName) && Objects.equals(bankNote, other.bankNote)
				&& Objects.equals(email, other.email)

				&& edition == other.edition && maxLayouts == other.maxLayouts
				&& maxLocomotives == other.maxLocomotives && maxBlocks == other.maxBlocks
				&& Objects.equals(issuedAt, other.issuedAt) && Objects.equals(expiresAt, other.expiresAt)
				&& Objects.equals(features, other.features) && Objects.equals(signatureBase64, other.signatureBase64);
	}
}
