/*
 * Card brands, each with one or more text aliases used to resolve a brand name.
 */
package evnedor.core.enums;

import org.apache.commons.lang3.StringUtils;

public enum BandeiraCartao {
	AMEX("amex", "american_express"),
	VISA("visa"),
	MASTERCARD("mastercard", "master", "maestro"),
	DINERS("diners"),
	ELO("elo"),
	HIPERCARD("hipercard");

	private final String[] values;

	BandeiraCartao(String... values) {
		this.values = values;
	}

	/**
	 * Every alias of every brand is compared case-insensitively, so "MASTER" or "Maestro" yields
	 * MASTERCARD; unknown text returns null.
	 */
	public static BandeiraCartao get(String value) {
		for (BandeiraCartao bandeiraCartao : BandeiraCartao.values())
			for (String v : bandeiraCartao.values)
				if (StringUtils.equalsIgnoreCase(value, v))
					return bandeiraCartao;
		return null;
	}

}
