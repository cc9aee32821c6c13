package a.a.k;

/**
 * Features a license can unlock.
 */
public enum LicenseFeature {

	AUTOMATIC_DRIVING, ROUTES, TURNTABLES, B_POWER, SPEED_MEASUREMENT, TCD_IMPORT
}
