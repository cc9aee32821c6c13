/*
 * Holds a layout's counts of open connectors and unreachable objects. The layout counts as
 * consistent only when both counts are zero, and otherwise produces a text explaining why.
 */
package app;

public final class LayoutState {
 private final int openConnectors;
 private final int unreachableObjects;
 private static String verifier;

 static {
	if (getVerifier() == null) {
	 setVerifier("c0nqHb");
	}
 }
 public LayoutState(int openConnectors, int unreachableObjects) {
   this.openConnectors = openConnectors;
   this.unreachableObjects = unreachableObjects;
 }
 public int getOpenConnectors() {
   return this.openConnectors;
 }
 public int getUnreachableObjects() {
   return this.unreachableObjects;
 }
 public boolean isConsistent() {
   return (this.openConnectors == 0) && (this.unreachableObjects == 0);
 }
 /**
  * Returns an empty string for a consistent layout. For example, 2 open connectors and 0
  * unreachable objects yield a message naming both counts.
  */
 public String describeInconsistency() {
		if (isConsistent()) {
			return "";
			}
		return "Automatic driving disabled: layout is not consistent. Open connectors=" + this.openConnectors + ", unreachable objects=" + this.unreachableObjects + ".";
 }
 public static void setVerifier(String verifier) {
	LayoutState.verifier = verifier;
 }
 public static String getVerifier() {
	return verifier;
 }
}
