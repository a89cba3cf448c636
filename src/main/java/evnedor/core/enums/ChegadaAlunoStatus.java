/*
 * Student arrival statuses, resolved from an integer by declaration position; ENTREGUE_ENTRADA
 * comes last, at 3, after CANCELADO.
 */
package evnedor.core.enums;

public enum ChegadaAlunoStatus {
	EM_APROXIMACAO,
	ENTREGUE_SAIDA,
	CANCELADO,
	ENTREGUE_ENTRADA;

	public static ChegadaAlunoStatus get(int id) {
		for (ChegadaAlunoStatus st : ChegadaAlunoStatus.values())
			if (id == st.ordinal())
				return st;
		return null;
	}

}
