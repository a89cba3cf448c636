package evnedor.commons.utils;

import java.util.regex.Pattern;

/**
 * Valida celulares de um país no formato +(ddi)(ddd)(numero). Os tamanhos contam o DDD e o número,
 * sem o DDI; o padrão (opcional) também se aplica a essa parte.
 */
public class InternationalDirectDialingValidator {

	private final String isoCode;
	private final String ddi;
	private final int dddLength;
	private final int minLength;
	private final int maxLength;
	private final Pattern pattern;

	public InternationalDirectDialingValidator(String isoCode, String ddi, int dddLength, int minLength, int maxLength, Pattern pattern) {
		this.isoCode = isoCode;
		this.ddi = ddi;
		this.dddLength = dddLength;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.pattern = pattern;
	}

	public String getIsoCode() {
		return isoCode;
	}

	public String getDdi() {
		return ddi;
	}

	public int getDddLength() {
		return dddLength;
	}

	public int getMinLength() {
		return minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * O número precisa começar pelo DDI; o restante só pode ter dígitos, no tamanho e no padrão do
	 * país.
	 */
	public boolean isValid(String number) {
		if (number == null || !number.startsWith(ddi)) {
			return false;
		}
		String phone = number.substring(ddi.length());
		if (phone.length() < minLength || phone.length() > maxLength || !StringUtils.isNumeric(phone)) {
			return false;
		}
		return pattern == null || pattern.matcher(phone).matches();
	}
}
