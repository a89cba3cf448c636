/*
 * Digital-signature document statuses, with a lookup by declaration position.
 */
package evnedor.core.enums;

public enum AssinaturaDigitalDocumentoStatus {
	INDEFINIDO,
	CANCELADO,
	FINALIZADO;

	public static AssinaturaDigitalDocumentoStatus get(int id) {
		for (AssinaturaDigitalDocumentoStatus o : AssinaturaDigitalDocumentoStatus.values())
			if (id == o.ordinal())
				return o;
		// Unmatched numbers resolve to INDEFINIDO rather than null.
		return INDEFINIDO;
	}
}
