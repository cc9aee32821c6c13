package a.a.l;

/**
 * One function slot of a {@link LocomotiveFunctionTemplate}: its number, name and kind, where it
 * sorts, and whether it produces a function at all.
 */
public class LocomotiveFunctionTemplateEntry {

    private final int sortOrder;
    private final int functionNumber;
    private final String name;
    private final String functionType;
    private final boolean visible;

    public LocomotiveFunctionTemplateEntry(int sortOrder, int functionNumber, String name, String functionType,
                                           boolean visible) {
        this.sortOrder = sortOrder;
        this.functionNumber = functionNumber;
        this.name = name;
        this.functionType = functionType;
        this.visible = visible;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getFunctionNumber() {
        return functionNumber;
    }

    public boolean isVisible() {
        return visible;
    }

    /** A new function from the template alone, without a command station type or value. */
    public LocomotiveFunction toLocomotiveFunction() {
        return applyToExistingFunction(null);
    }

    /**
     * Takes name and kind from the template and keeps the command station type and value of the
     * existing function, if there is one.
     */
    public LocomotiveFunction applyToExistingFunction(LocomotiveFunction existing) {
        return new LocomotiveFunction(functionNumber, name, functionType,
                existing == null ? null : existing.getType(),
                existing == null ? null : existing.getValue());
    }
}
