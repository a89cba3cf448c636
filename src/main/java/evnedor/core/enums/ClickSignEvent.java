/*
 * Signature-service event names, matched case-insensitively against constant names, so
 * "auto_close" gives AUTO_CLOSE; unknown names give null.
 */
package evnedor.core.enums;

public enum ClickSignEvent {
	SIGN,
	CLOSE,
	AUTO_CLOSE,
	DEADLINE,
	UPLOAD,
	ADD_SIGNER,
	CANCEL,
	REMOVE_SIGNER;
	public static ClickSignEvent get(String name) {
		for (ClickSignEvent o : ClickSignEvent.values())
			if (o.name().equalsIgnoreCase(name))
				return o;
		return null;
	}

}
