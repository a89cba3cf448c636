package evnedor.android.utils;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;

import evnedor.commons.utils.StringUtils;

/**
 * Um país da lista get_countries: nome, DDI (codigo), código ISO (sigla), bandeira (imagem) e os
 * limites do número de celular nele.
 */
public class Country {

	private final String nome;
	private final String codigo;
	private final String sigla;
	private final byte[] bandeira;
	private final int minFormattedLength;
	private final int maxFormattedLength;
	private final int maxLength;
	private PhoneNumberFormattingTextWatcher formatter;

	public Country(String nome, String codigo, String sigla, byte[] bandeira, int minFormattedLength, int maxFormattedLength, int maxLength) {
		this.nome = nome;
		this.codigo = codigo;
		this.sigla = sigla;
		this.bandeira = bandeira;
		this.minFormattedLength = minFormattedLength;
		this.maxFormattedLength = maxFormattedLength;
		this.maxLength = maxLength;
	}

	public String getNome() {
		return nome;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getSigla() {
		return sigla;
	}

	public byte[] getBandeira() {
		return bandeira;
	}

	public int getMaxFormattedLength() {
		return maxFormattedLength;
	}

	/**
	 * Formata o número digitado no padrão do país, no próprio texto (ex.: "11987654321" vira
	 * "(11) 98765-4321" no Brasil).
	 */
	public void format(Editable text) {
		if (formatter == null)
			formatter = new PhoneNumberFormattingTextWatcher(sigla);
		formatter.afterTextChanged(text);
	}

	/**
	 * Válido quando o texto formatado tem entre o mínimo e o máximo de caracteres do país e não
	 * passa do máximo de dígitos.
	 */
	public boolean isValid(String text) {
		return text.length() >= minFormattedLength
				&& text.length() <= maxFormattedLength
				&& StringUtils.filtraNumeros(text).length() <= maxLength;
	}
}
