/*
 * A recipient is either a user or a group, decoded from a nullable or plain ordinal.
 */
package evnedor.core.enums;

public enum RecipientType {
    USUARIO,
    GRUPO;

    public static RecipientType get(int value) {
        for (RecipientType type : values()) {
            if (value == type.ordinal()) {
                return type;
            }
        }
        return null;
    }

    /**
     * The (int) cast selects the primitive overload; without it this call would resolve to itself
     * and recurse.
     */
    public static RecipientType get(Integer value) {
        return value == null ? null : get((int) value);
    }
}
