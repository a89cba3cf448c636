/*
 * Clip intent categories, with tone as the only one, resolved by position, or null.
 */
package evnedor.core.enums;

public enum ClipIntentType {
	TOM;

	public static ClipIntentType get(int tipo) {
		for (ClipIntentType t : ClipIntentType.values())
			if (tipo == t.ordinal())
				return t;
		return null;
	}
}
