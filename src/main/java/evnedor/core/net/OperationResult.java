/*
 * Outcome codes are sent as their ordinal byte; get finds the constant for a byte, or returns null
 * when none matches.
 */
package evnedor.core.net;

public enum OperationResult {
	SUCCESS, ERROR, PERMANENT_ERROR, WARNING;

	public byte getValue() {
		return (byte) this.ordinal();
	}

	public static OperationResult get(final byte value) {
		for (final OperationResult result : OperationResult.values()) {
			if (value == result.getValue()) {
				return result;
			}
		}
		return null;
	}
}
