/*
 * Scheduling kinds, where get turns an integer back into the constant at that declaration
 * position, or null.
 */
package evnedor.core.enums;

public enum AgendamentoTipo {
	AGORA,
	UMA_VEZ,
	DIARIO,
	SEMANAL,
	MENSAL,
	REPETICAO;

	public static AgendamentoTipo get(int tipo) {
		for (AgendamentoTipo t : AgendamentoTipo.values())
			if (tipo == t.ordinal())
				return t;
		return null;
	}
}
