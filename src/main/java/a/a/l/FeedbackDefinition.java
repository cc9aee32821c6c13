/*
 * Describes one feedback contact, addressed by bus, module and contact number and marked as s88 or
 * not, together with the layout element references attached to it. Every other constructor
 * delegates to the nine-argument one, which validates and trims its input. The guid falls back to
 * a random UUID when null or blank, the name must not be blank, the bus number must be zero or
 * more, and the module and contact numbers must be at least one. The element list is the only
 * state that changes after construction; it grows only through addElement and addElements, and
 * callers get a read-only view of it.
 */
package a.a.l;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class FeedbackDefinition {

	private static final Logger log = LogManager.getLogger(FeedbackDefinition.class);

	private final String guid;
	private final String name;
	private final boolean s88;
	private final int busNumber;
	private final int moduleNumber;
	private final int contactNumber;
	private final boolean excludeFromEmergencyStop;
	private final boolean unreliable;
	private final List<LayoutElementRef> elements = new ArrayList<>();

	public FeedbackDefinition(String name, boolean s88, int busNumber, int moduleNumber, int contactNumber) {
		// The two flags default to false and the element list starts empty. The generated UUID is
		// never blank, so normalizeGuid keeps it as it is.
		this(UUID.randomUUID().toString(), name, s88, busNumber, moduleNumber, contactNumber, false, false,
				Collections.emptyList());
	}

	public FeedbackDefinition(String guid, String name, boolean s88, int busNumber, int moduleNumber,
			int contactNumber) {
		this(guid, name, s88, busNumber, moduleNumber, contactNumber, false, false, Collections.emptyList());
	}

	public FeedbackDefinition(String guid, String name, boolean s88, int busNumber, int moduleNumber,
			int contactNumber, List<LayoutElementRef> elements) {
		this(guid, name, s88, busNumber, moduleNumber, contactNumber, false, false, elements);
	}

	public FeedbackDefinition(String guid, String name, boolean s88, int busNumber, int moduleNumber,
			int contactNumber, boolean excludeFromEmergencyStop, List<LayoutElementRef> elements) {
		this(guid, name, s88, busNumber, moduleNumber, contactNumber, excludeFromEmergencyStop, false, elements);
	}

	public FeedbackDefinition(String guid, String name, boolean s88, int busNumber, int moduleNumber,
			int contactNumber, boolean excludeFromEmergencyStop, boolean unreliable,
			List<LayoutElementRef> elements) {
		// Blank and null guids both lead to a new random UUID, so two definitions built with a
		// blank guid get different identities.
		this.guid = normalizeGuid(guid);
		this.name = normalizeRequired(name, "name");
		this.s88 = s88;
		// The bus may be 0 while module and contact may not. For example, bus 0, module 1, contact
		// 1 is accepted, but module 0 throws IllegalArgumentException with "moduleNumber must be >
		// 0".
		this.busNumber = validateNonNegative(busNumber, "busNumber");
		this.moduleNumber = validatePositive(moduleNumber, "moduleNumber");
		this.contactNumber = validatePositive(contactNumber, "contactNumber");
		this.excludeFromEmergencyStop = excludeFromEmergencyStop;
		this.unreliable = unreliable;

		// The references are copied into this object's own list, so later changes to the caller's
		// list are not seen. A null list leaves the element list empty.
		if (elements != null) {
			this.elements.addAll(elements);
		}
	}

	private String normalizeGuid(String guid) {
		if (guid == null || guid.isBlank()) {
			return UUID.randomUUID().toString();
		}
		return guid.trim();
	}

	private String normalizeRequired(String value, String fieldName) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(fieldName + " must not be blank");
		}
		return value.trim();
	}

	private int validateNonNegative(int value, String fieldName) {
		if (value < 0) {
			throw new IllegalArgumentException(fieldName + " must not be negative");
		}
		return value;
	}

	private int validatePositive(int value, String fieldName) {
		if (value <= 0) {
			throw new IllegalArgumentException(fieldName + " must be > 0");
		}
		return value;
	}

	public String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public boolean isS88() {
		return s88;
	}

	public int getBusNumber() {
		return busNumber;
	}

	public int getModuleNumber() {
		return moduleNumber;
	}

	public int getContactNumber() {
		return contactNumber;
	}

	public boolean isExcludeFromEmergencyStop() {
		return excludeFromEmergencyStop;
	}

	public boolean isUnreliable() {
		return unreliable;
	}

	public List<LayoutElementRef> getElements() {
		return Collections.unmodifiableList(elements);
	}

	public void addElement(LayoutElementRef element) {
		// A null reference throws NullPointerException, and the list is left unchanged.
		this.elements.add(Objects.requireNonNull(element, "elementRef must not be null"));
	}

	/**
	 * A null list is ignored. A null entry inside the list throws as soon as it is reached, and
	 * the entries before it stay added.
	 */
	public void addElements(List<LayoutElementRef> elementRefs) {
		if (elementRefs == null) {
			return;
		}
		for (LayoutElementRef elementRef : elementRefs) {
			addElement(elementRef);
		}
	}

	@Override
	public String toString() {
		// Prints only the number of attached elements, not the elements themselves.
		return "FeedbackDefinition{" + "guid='" + guid + "'" + ", name='" + name + "'" + ", s88=" + s88
				+ ", busNumber=" + busNumber + ", moduleNumber=" + moduleNumber + ", contactNumber=" + contactNumber
				+ ", excludeFromEmergencyStop=" + excludeFromEmergencyStop + ", unreliable=" + unreliable + ", elements="
				+ elements.size() + "}";
	}
}
