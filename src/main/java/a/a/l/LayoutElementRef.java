package a.a.l;

/**
 * Reference to one track element of the plan by its kind and guid. Two references are equal when
 * both parts are.
 */
public record LayoutElementRef(LayoutElementType type, String guid) {
}
