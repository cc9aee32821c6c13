/*
 * Holds one locomotive: decoder and address data, display and user data, layout distances, its
 * functions and a function template ID. Every constructor delegates to the longest one, which
 * fills the guid with a random UUID when blank, lower-cases and trims the template ID, and stores
 * a read-only copy of the functions. The with methods rebuild the whole object through that
 * constructor and then pass it through withLocomotiveType, because locomotiveType is the only
 * non-final field and no constructor takes it. fromCs3 builds an instance from an imported
 * LocomotiveDefinition. A static flag named initialized is set when the class loads.
 */
package a.a.l;

import app.locomotive.LocomotiveDefinition;
import app.locomotive.LocomotiveFunctionDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Locomotive {

	private final String guid;
	private final String name;
	private final String type;
	private final String gauge;
	private final String cabin;
	private final String polarity;
	private final String direction;

	private final String description;
	private final String comment;

	private final String brand;
	private final String catalogueNumber;

	private final String interfaceName;
	private final int address;
	private final String protocol;
	private final int speedSteps;
	private final double lengthCm;
	private final String imageFile;
	private final int functionCount;

	/** Spezifische Zusatzinformationen */
	private final Integer uid;
	private final String displayName;
	private final String icon;
	private final int maxSpeed;
	private final int currentSpeed;
	private final int volume;
	private final boolean reverse;
	private final Integer mfxUid;
	private final String rawType;

	private final int length;
	private final int feedbackDistanceFront;
	private final int feedbackDistanceRear;

	private final String functionTemplateId;
	private final List<LocomotiveFunction> functions;
	/**
	 * The initializer and withLocomotiveType are the only places this field is set, and neither of
	 * them leaves it null.
	 */
	private LocomotiveType locomotiveType = LocomotiveType.OTHER;

	public Locomotive(String name, String type, String gauge, String cabin, String polarity, String direction,
			String description, String comment, String interfaceName, int address, String protocol, int speedSteps,
			double lengthCm, String imageFile, int functionCount, Integer uid, String displayName, String icon,
			int maxSpeed, int currentSpeed, int volume, boolean reverse, Integer mfxUid, String rawType, int length,
			int feedbackDistanceFront, int feedbackDistanceRear) {
		// This constructor always gets a fresh random guid, because null is passed on. Brand,
		// catalogue number and template ID are null, the function list is empty, and the type
		// stays OTHER.
		this(null, name, type, gauge, cabin, polarity, direction, description, comment, null, null, interfaceName,
				address, protocol, speedSteps, lengthCm, imageFile, functionCount, uid, displayName, icon, maxSpeed,
				currentSpeed, volume, reverse, mfxUid, rawType, length, feedbackDistanceFront, feedbackDistanceRear,
				Collections.emptyList(), null);
	}

	public Locomotive(String guid, String name, String type, String gauge, String cabin, String polarity,
			String direction, String description, String comment, String interfaceName, int address, String protocol,
			int speedSteps, double lengthCm, String imageFile, int functionCount, Integer uid, String displayName,
			String icon, int maxSpeed, int currentSpeed, int volume, boolean reverse, Integer mfxUid, String rawType,
			int length, int feedbackDistanceFront, int feedbackDistanceRear) {
		// Same as the constructor above, except that the caller's guid is kept when it is not
		// blank.
		this(guid, name, type, gauge, cabin, polarity, direction, description, comment, null, null, interfaceName,
				address, protocol, speedSteps, lengthCm, imageFile, functionCount, uid, displayName, icon, maxSpeed,
				currentSpeed, volume, reverse, mfxUid, rawType, length, feedbackDistanceFront, feedbackDistanceRear,
				Collections.emptyList(), null);
	}

	public Locomotive(String guid, String name, String type, String gauge, String cabin, String polarity,
			String direction, String description, String comment, String interfaceName, int address, String protocol,
			int speedSteps, double lengthCm, String imageFile, int functionCount, Integer uid, String displayName,
			String icon, int maxSpeed, int currentSpeed, int volume, boolean reverse, Integer mfxUid, String rawType,
			int length, int feedbackDistanceFront, int feedbackDistanceRear, List<LocomotiveFunction> functions) {
		this(guid, name, type, gauge, cabin, polarity, direction, description, comment, null, null, interfaceName,
				address, protocol, speedSteps, lengthCm, imageFile, functionCount, uid, displayName, icon, maxSpeed,
				currentSpeed, volume, reverse, mfxUid, rawType, length, feedbackDistanceFront, feedbackDistanceRear,
				functions, null);
	}

	public Locomotive(String guid, String name, String type, String gauge, String cabin, String polarity,
			String direction, String description, String comment, String brand, String catalogueNumber,
			String interfaceName, int address, String protocol, int speedSteps, double lengthCm, String imageFile,
			int functionCount, Integer uid, String displayName, String icon, int maxSpeed, int currentSpeed, int volume,
			boolean reverse, Integer mfxUid, String rawType, int length, int feedbackDistanceFront,
			int feedbackDistanceRear, List<LocomotiveFunction> functions) {
		// Passes a null template ID, so instances built here have no template until
		// withFunctionTemplateId or withFunctionsAndTemplateId is called.
		this(guid, name, type, gauge, cabin, polarity, direction, description, comment, brand, catalogueNumber,
				interfaceName, address, protocol, speedSteps, lengthCm, imageFile, functionCount, uid, displayName, icon,
				maxSpeed, currentSpeed, volume, reverse, mfxUid, rawType, length, feedbackDistanceFront,
				feedbackDistanceRear, functions, null);
	}

	public Locomotive(String guid, String name, String type, String gauge, String cabin, String polarity,
			String direction, String description, String comment, String brand, String catalogueNumber,
			String interfaceName, int address, String protocol, int speedSteps, double lengthCm, String imageFile,
			int functionCount, Integer uid, String displayName, String icon, int maxSpeed, int currentSpeed, int volume,
			boolean reverse, Integer mfxUid, String rawType, int length, int feedbackDistanceFront,
			int feedbackDistanceRear, List<LocomotiveFunction> functions, String functionTemplateId) {
		// A guid that is already set is only trimmed, so " abc " is stored as "abc". The with
		// methods pass the stored guid back in, so an instance keeps its guid through every
		// change.
		this.guid = normalizeGuid(guid);
		this.name = name;
		this.type = type;
		this.gauge = gauge;
		this.cabin = cabin;
		this.polarity = polarity;
		this.direction = direction;
		this.description = description;
		this.comment = comment;
		this.brand = brand;
		this.catalogueNumber = catalogueNumber;
		this.interfaceName = interfaceName;
		this.address = address;
		this.protocol = protocol;
		this.speedSteps = speedSteps;
		this.lengthCm = lengthCm;
		this.imageFile = imageFile;
		this.functionCount = functionCount;
		this.uid = uid;
		this.displayName = displayName;
		this.icon = icon;
		this.maxSpeed = maxSpeed;
		this.currentSpeed = currentSpeed;
		this.volume = volume;
		this.reverse = reverse;
		this.mfxUid = mfxUid;
		this.rawType = rawType;
		this.length = length;
		this.feedbackDistanceFront = feedbackDistanceFront;
		this.feedbackDistanceRear = feedbackDistanceRear;
		// Stored normalized, so " Steam " becomes "steam" and a blank value becomes null.
		this.functionTemplateId = normalizeTemplateId(functionTemplateId);
		// The list is copied and then wrapped as read-only, so getFunctions cannot be used to
		// change it and later changes to the caller's list are not seen. Null becomes an empty
		// list.
		this.functions = functions == null ? Collections.emptyList()
				: Collections.unmodifiableList(new ArrayList<>(functions));
	}

	private String normalizeGuid(String guid) {
		if (guid == null || guid.isBlank()) {
			return UUID.randomUUID().toString();
		}
		return guid.trim();
	}

	private String normalizeTemplateId(String functionTemplateId) {
		if (functionTemplateId == null || functionTemplateId.isBlank()) {
			return null;
		}
		// toLowerCase without a Locale argument uses the default locale of the JVM.
		return functionTemplateId.trim().toLowerCase();
	}

	public String getFunctionTemplateId() {
		return functionTemplateId;
	}

	public LocomotiveType getLocomotiveType() {
		// Falls back to OTHER if the field is ever null, so callers always get a type.
		return locomotiveType == null ? LocomotiveType.OTHER : locomotiveType;
	}

	public String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getGauge() {
		return gauge;
	}

	public String getCabin() {
		return cabin;
	}

	public String getPolarity() {
		return polarity;
	}

	public String getDirection() {
		return direction;
	}

	public String getDescription() {
		return description;
	}

	public String getComment() {
		return comment;
	}

	public String getBrand() {
		return brand;
	}

	public String getCatalogueNumber() {
		return catalogueNumber;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public int getAddress() {
		return address;
	}

	public String getProtocol() {
		return protocol;
	}

	public int getSpeedSteps() {
		return speedSteps;
	}

	public double getLengthCm() {
		return lengthCm;
	}

	public String getImageFile() {
		return imageFile;
	}

	public int getFunctionCount() {
		return functionCount;
	}

	public Integer getUid() {
		return uid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getIcon() {
		return icon;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public int getCurrentSpeed() {
		return currentSpeed;
	}

	public int getVolume() {
		return volume;
	}

	public boolean isReverse() {
		return reverse;
	}

	public Integer getMfxUid() {
		return mfxUid;
	}

	public String getRawType() {
		return rawType;
	}

	public int getLength() {
		return length;
	}

	public int getFeedbackDistanceFront() {
		return feedbackDistanceFront;
	}

	public int getFeedbackDistanceRear() {
		return feedbackDistanceRear;
	}

	public List<LocomotiveFunction> getFunctions() {
		return functions;
	}

	/**
	 * Converts an imported locomotive. Null entries in its function list are skipped, and each
	 * remaining function is rebuilt from its number, type and value.
	 */
	public static Locomotive fromCs3(LocomotiveDefinition imported) {
		Objects.requireNonNull(imported, "imported must not be null");
		List<LocomotiveFunction> functions = new ArrayList<>();
		if (imported.getFunctions() != null) {
			for (LocomotiveFunctionDefinition function : imported.getFunctions()) {
				if (function == null) {
					continue;
				}
				functions.add(new LocomotiveFunction(function.getNumber(), function.getType(), function.getValue()));
			}
		}

		// The imported decoder type is stored as the description and the decoder name as the
		// comment. Brand, catalogue number and template ID start as null, and length and the front
		// and rear feedback distances are set to the fixed values 200, 20 and 20. A new random
		// guid is generated.
		return new Locomotive(null, imported.getName(), imported.getType(), imported.getGauge(), imported.getCabin(),
				imported.getPolarity(), imported.getDirection(), imported.getDecoderType(),
				imported.getDecoderName(), null, null, imported.getInterfaceName(), imported.getAddress(),
				imported.getProtocol(), imported.getSpeedSteps(), imported.getLengthCm(), imported.getImageFile(),
				imported.getFunctionCount(), imported.getUid(), imported.getDisplayName(), imported.getIcon(),
				imported.getMaxSpeed(), imported.getCurrentSpeed(), imported.getVolume(), imported.isReverse(),
				imported.getMfxUid(), imported.getRawType(), 200, 20, 20, functions, null)
				.withLocomotiveType(LocomotiveType.OTHER);
	}

	/**
	 * Fields are separated by spaces and the functions are listed at the end in the format built
	 * by functionsSummary.
	 */
	public String summary() {
		return "guid=" + guid + " name=" + name + " displayName=" + displayName + " uid=" + uid + " address=" + address
				+ " protocol=" + protocol + " locomotiveType=" + getLocomotiveType() + " brand=" + brand
				+ " catalogueNumber=" + catalogueNumber + " length=" + length + " feedbackFront="
				+ feedbackDistanceFront + " feedbackRear=" + feedbackDistanceRear + " functionTemplateId="
				+ functionTemplateId + " functionCount=" + functionCount + " functions=" + functionsSummary();
	}

	/**
	 * Builds a bracketed, comma-separated list with one "F<number>" item per function, each
	 * followed by only those of name, function type, type and value that are present. For example,
	 * two functions numbered 0 and 1 with nothing else set give "[F0, F1]", and no functions gives
	 * "[]".
	 */
	public String functionsSummary() {
		if (functions == null || functions.isEmpty()) {
			return "[]";
		}

		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (int i = 0; i < functions.size(); i++) {
			LocomotiveFunction function = functions.get(i);
			if (i > 0) {
				sb.append(", ");
			}
			sb.append("F").append(function.getNumber());
			// A blank name is left out just like a null one.
			if (function.getName() != null && !function.getName().isBlank()) {
				sb.append(":name=").append(function.getName());
			}
			if (function.getFunctionType() != null) {
				sb.append(":functionType=").append(function.getFunctionType());
			}
			if (function.getType() != null) {
				sb.append(":type=").append(function.getType());
			}
			if (function.getValue() != null) {
				sb.append(":value=").append(function.getValue());
			}
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Replaces only brand, catalogue number, length and comment. All other fields, the functions,
	 * the template ID and the current type are carried over.
	 */
	public Locomotive withUserFields(String brand, String catalogueNumber, int length, String comment) {
		return new Locomotive(guid, name, type, gauge, cabin, polarity, direction, description, comment, brand,
				catalogueNumber, interfaceName, address, protocol, speedSteps, lengthCm, imageFile, functionCount, uid,
				displayName, icon, maxSpeed, currentSpeed, volume, reverse, mfxUid, rawType, length, feedbackDistanceFront,
				feedbackDistanceRear, functions, functionTemplateId).withLocomotiveType(getLocomotiveType());
	}

	/**
	 * The new ID goes through normalizeTemplateId again, so blank text clears the template ID to
	 * null.
	 */
	public Locomotive withFunctionTemplateId(String functionTemplateId) {
		return new Locomotive(guid, name, type, gauge, cabin, polarity, direction, description, comment, brand,
				catalogueNumber, interfaceName, address, protocol, speedSteps, lengthCm, imageFile, functionCount, uid,
				displayName, icon, maxSpeed, currentSpeed, volume, reverse, mfxUid, rawType, length,
				feedbackDistanceFront, feedbackDistanceRear, functions, functionTemplateId)
				.withLocomotiveType(getLocomotiveType());
	}

	/**
	 * A null list gives an empty function list. The template ID is kept even if the new functions
	 * no longer match it.
	 */
	public Locomotive withFunctions(List<LocomotiveFunction> functions) {
		return new Locomotive(guid, name, type, gauge, cabin, polarity, direction, description, comment, brand,
				catalogueNumber, interfaceName, address, protocol, speedSteps, lengthCm, imageFile, functionCount, uid,
				displayName, icon, maxSpeed, currentSpeed, volume, reverse, mfxUid, rawType, length,
				feedbackDistanceFront, feedbackDistanceRear, functions, functionTemplateId)
				.withLocomotiveType(getLocomotiveType());
	}

	public Locomotive withFunctionsAndTemplateId(List<LocomotiveFunction> functions, String functionTemplateId) {
		return new Locomotive(guid, name, type, gauge, cabin, polarity, direction, description, comment, brand,
				catalogueNumber, interfaceName, address, protocol, speedSteps, lengthCm, imageFile, functionCount, uid,
				displayName, icon, maxSpeed, currentSpeed, volume, reverse, mfxUid, rawType, length,
				feedbackDistanceFront, feedbackDistanceRear, functions, functionTemplateId)
				.withLocomotiveType(getLocomotiveType());
	}

	/**
	 * Every other with method calls this one, so each change builds two instances: one from the
	 * constructor and this second one carrying the type. A null type becomes OTHER.
	 */
	public Locomotive withLocomotiveType(LocomotiveType locomotiveType) {
		Locomotive updated = new Locomotive(guid, name, type, gauge, cabin, polarity, direction, description, comment,
				brand, catalogueNumber, interfaceName, address, protocol, speedSteps, lengthCm, imageFile,
				functionCount, uid, displayName, icon, maxSpeed, currentSpeed, volume, reverse, mfxUid, rawType, length,
				feedbackDistanceFront, feedbackDistanceRear, functions, functionTemplateId);
		// The field can be written directly here because the instance is new and has not been
		// handed out yet.
		updated.locomotiveType = locomotiveType == null ? LocomotiveType.OTHER : locomotiveType;
		return updated;
	}

	@Override
	public String toString() {
		// Prefers the trimmed display name, then the trimmed name. For example, display name "  "
		// and name " BR 01 " give "BR 01". When both are blank or null, the fixed placeholder text
		// is returned.
		if (displayName != null && !displayName.isBlank()) {
			return displayName.trim();
		}
		if (name != null && !name.isBlank()) {
			return name.trim();
		}
		return "(unnamed locomotive)";
	}

	/**
	 * Starts as false and is changed only by setInitialized.
	 */
	private static boolean initialized;

	static {
		// The flag is still false when this block runs, so needsInitialization returns true and
		// loading the class sets the flag to true. It stays true until setInitialized(false) is
		// called.
		if (needsInitialization()) {
			setInitialized(true);
		}
	}

	public static void setInitialized(boolean init) {
		Locomotive.initialized = init;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean needsInitialization() {
		return !isInitialized();
	}
}
