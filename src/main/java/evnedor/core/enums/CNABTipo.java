/*
 * Bank remittance file layouts, each tied to a base record format (240 or 400) and a readable
 * label. The isCNABTipo240 and isCNABTipo400 checks compare only that base, so callers can branch
 * on record width without listing every bank. There are two lookups: by declaration position and
 * by constant name.
 */
package evnedor.core.enums;

public enum CNABTipo {
	BANCO_BRASIL_CNAB240(CNABTipoBase.CNAB_240, "CNAB 240 Banco do Brasil"),
	SICOOB_CNAB240(CNABTipoBase.CNAB_240, "CNAB 240 SICOOB"),
	ITAU_CNAB400(CNABTipoBase.CNAB_400, "CNAB 400 Itaú"),
	BRADESCO_CNAB400(CNABTipoBase.CNAB_400, "CNAB 400 Bradesco"),
	SANTANDER_CNAB240(CNABTipoBase.CNAB_240, "CNAB 240 Santander"),
	SICREDI_CNAB400(CNABTipoBase.CNAB_400, "CNAB 400 Sicredi"),
	BRADESCO_CNAB240(CNABTipoBase.CNAB_240, "CNAB 240 Bradesco"),
	ABC_BRASIL_CNAB240(CNABTipoBase.CNAB_240, "CNAB 240 ABC Brasil"),
	AMAZONIA_CNAB240(CNABTipoBase.CNAB_240, "CNAB 240 Amazonia"),
	CAIXA_CNAB240(CNABTipoBase.CNAB_240, "CNAB 240 Caixa"),
	SICREDI_CNAB240(CNABTipoBase.CNAB_240, "CNAB 240 Sicredi"),
	ITAU_CNAB240(CNABTipoBase.CNAB_240, "CNAB 240 Itaú"),
	PADRAO_CNAB240(CNABTipoBase.CNAB_240, "CNAB 240 Padrão"),
	PADRAO_CNAB400(CNABTipoBase.CNAB_400, "CNAB 400 Padrão"),
	SANTANDER_CNAB240V040(CNABTipoBase.CNAB_240, "CNAB 240 Santander V040"),
	BANRISUL_CNAB400(CNABTipoBase.CNAB_400, "CNAB 400 Banrisul"),
	SANTANDER_CNAB400(CNABTipoBase.CNAB_400, "CNAB 400 Santander"),
	CAIXA_CNAB400(CNABTipoBase.CNAB_400, "CNAB 400 Caixa");

	/**
	 * Base format shared by all layouts of the same record width, and the only input to both width
	 * checks.
	 */
	private final CNABTipoBase tipoBase;
	private final String value;

	CNABTipo(CNABTipoBase tipoBase, String value){
		this.tipoBase = tipoBase;
		this.value = value;
	}

	public boolean isCNABTipo240(){
		return this.tipoBase == CNABTipoBase.CNAB_240;
	}

	public boolean isCNABTipo400(){
		return this.tipoBase == CNABTipoBase.CNAB_400;
	}

	public CNABTipoBase getTipoBase() {
		return tipoBase;
	}

	/**
	 * Position-based, so 13 resolves to PADRAO_CNAB400 and an unmatched number gives null.
	 */
	public static CNABTipo get(int tipo) {
		for (CNABTipo t : CNABTipo.values())
			if (tipo == t.ordinal())
				return t;
		return null;
	}

	/**
	 * Matches the exact constant name through valueOf, case-sensitive; an unknown name yields null
	 * instead of propagating IllegalArgumentException.
	 */
	public static CNABTipo get(String s) {
		try {
			return CNABTipo.valueOf(s);
		} catch(IllegalArgumentException e) {
			return null;
		}
	}

	public String getValue() {
		return value;
	}

}
