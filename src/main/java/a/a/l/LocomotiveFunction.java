package a.a.l;

/**
 * One function of a locomotive. Name and function type come from a function template; type and
 * value are the command station's function type and state, null when unknown.
 */
public class LocomotiveFunction {

	private final int number;
	private final String name;
	private final String functionType;
	private final Integer type;
	private final Integer value;

	public LocomotiveFunction(int number, Integer type, Integer value) {
		this(number, null, null, type, value);
	}

	public LocomotiveFunction(int number, String name, String functionType, Integer type, Integer value) {
		this.number = number;
		this.name = name;
		this.functionType = functionType;
		this.type = type;
		this.value = value;
	}

	public int getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getFunctionType() {
		return functionType;
	}

	public Integer getType() {
		return type;
	}

	public Integer getValue() {
		return value;
	}
}
