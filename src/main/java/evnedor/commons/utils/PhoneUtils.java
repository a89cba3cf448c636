package evnedor.commons.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PhoneUtils {
	
	/**
	 * ISO_CODES holds one validator per country. KNOWN_DDIs groups validators that share a DDI, so
	 * "+1" holds US then CA in insertion order. The size lookups below read only the first
	 * validator of each group.
	 */
	private static final Map<String, InternationalDirectDialingValidator> ISO_CODES =
			new HashMap<String, InternationalDirectDialingValidator>();
	private static final Map<String, List<InternationalDirectDialingValidator>> KNOWN_DDIs =
			new HashMap<String, List<InternationalDirectDialingValidator>>();

	static {
		addValidator(new InternationalDirectDialingValidator("US", "+1", 0, 10, 10, Pattern.compile("[2-9]\\d{9}")));
		addValidator(new InternationalDirectDialingValidator("CA", "+1", 0, 10, 10, Pattern.compile("[2-9]\\d{9}")));
		addValidator(new InternationalDirectDialingValidator("AO", "+244", 0, 9, 9, Pattern.compile("9\\d{8}")));
		addValidator(new InternationalDirectDialingValidator("MZ", "+258", 0, 9, 9, Pattern.compile("8[1-7]\\d{7}")));
		addValidator(new InternationalDirectDialingValidator("ZA", "+27", 0, 9, 9, Pattern.compile("[6-8]\\d{8}")));
		addValidator(new InternationalDirectDialingValidator("NL", "+31", 0, 9, 9, Pattern.compile("6[123458]\\d{7}")));
		addValidator(new InternationalDirectDialingValidator("FR", "+33", 0, 9, 9, Pattern.compile("[6-7]\\d{8}")));
		addValidator(new InternationalDirectDialingValidator("ES", "+34", 0, 9, 9, Pattern.compile("6\\d{8}|7[1-9]\\d{7}")));
		addValidator(new InternationalDirectDialingValidator("PT", "+351", 0, 9, 9, Pattern.compile("9\\d{8}")));
		addValidator(new InternationalDirectDialingValidator("LU", "+352", 0, 9, 9, Pattern.compile("6[0-9]1[0-9]{6}")));
		addValidator(new InternationalDirectDialingValidator("IE", "+353", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("IT", "+39", 0, 10, 10, Pattern.compile("3\\d{9}")));
		addValidator(new InternationalDirectDialingValidator("CH", "+41", 0, 9, 9, Pattern.compile("7\\d{8}")));
		addValidator(new InternationalDirectDialingValidator("CZ", "+420", 0, 9, 9, Pattern.compile("[6-7]\\d{8}")));
		addValidator(new InternationalDirectDialingValidator("GB", "+44", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("PL", "+48", 0, 9, 9, Pattern.compile("[4-8]\\d{8}")));
		addValidator(new InternationalDirectDialingValidator("DE", "+49", 0, 10, 11, Pattern.compile("15\\d{9}|1[6-7]\\d{8}")));

		addValidator(new InternationalDirectDialingValidator("GT", "+502", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("CR", "+506", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("PA", "+507", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("PE", "+51", 0, 9, 9, Pattern.compile("9\\d{8}")));
		addValidator(new InternationalDirectDialingValidator("MX", "+52", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("AR", "+54", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("BR", "+55", 2, 10, 11, Pattern.compile("[1-9]\\d9\\d{8}|[1-9]\\d7[0789]\\d{6}")));
		addValidator(new InternationalDirectDialingValidator("CL", "+56", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("CO", "+57", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("VE", "+58", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("BO", "+591", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("EC", "+593", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("PY", "+595", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("UY", "+598", 0, 6, 12, null));
		addValidator(new InternationalDirectDialingValidator("AU", "+61", 0, 9, 9, Pattern.compile("[45]\\d{8}")));
		addValidator(new InternationalDirectDialingValidator("NZ", "+64", 0, 8, 10, Pattern.compile("2[0-9]\\d{6}|2[0-9]\\d{7}|2[0-9]\\d{8}")));
		addValidator(new InternationalDirectDialingValidator("RU", "+7", 0, 10, 10, Pattern.compile("9\\d{9}")));
		addValidator(new InternationalDirectDialingValidator("JP", "+81", 0, 10, 10, null));
		addValidator(new InternationalDirectDialingValidator("CN", "+86", 0, 11, 11, Pattern.compile("1\\d{10}")));
		addValidator(new InternationalDirectDialingValidator("IN", "+91", 0, 10, 10, Pattern.compile("[6-9]\\d{9}")));
		addValidator(new InternationalDirectDialingValidator("QA", "+974", 0, 8, 8, Pattern.compile("(33|55|66|77)\\d{6}")));
	}

	private static void addValidator(InternationalDirectDialingValidator validator) {
		ISO_CODES.put(validator.getIsoCode(), validator);
		KNOWN_DDIs.computeIfAbsent(validator.getDdi(), x -> new ArrayList<>()).add(validator);
	}

    // Normaliza qualquer número enviado para conversão, insere o país na frente e remove qualquer caracter que não seja número
    public static String normalizaTelefone(String ddi, String phone) {
        // A blank phone gives null. The DDI is prefixed without checking.
        if (StringUtils.isBlank(phone)) {
        	return null;
		}
        return ddi + StringUtils.filtraNumeros(phone);
    }

	/**
	 * Método para tentar inferir o celular de outros dados. O algoritmo analisa os dados de um celular em busca de números
	 * que possam ser um celular válido.
	 * @param string texto que pode conter celulares
	 * @return celular no formato +(ddi)(ddd)(numero) ou null
	 */
	public static String extraiCelular(String ddi, String ddd, String string) {

		if (string != null) {

			// Celulares internacionais
			string = StringUtils.trim(string);

			// The '+' form is tried first, then the "00" form, then local chunks. The first chunk
			// that validates wins and later ones are ignored.
			if (string.length() > 0 && string.charAt(0) == '+') {
				String cel = StringUtils.trim("+" + StringUtils.filtraNumeros(string), 16);
				if (isInternacionalNumberValid(cel)) {
					return cel;
				}
			}
			if (string.length() > 1 && string.charAt(0) == '0' && string.charAt(1) == '0') {
				String cel = StringUtils.trim("+" + StringUtils.filtraNumeros(string.substring(2)), 16);
				if (isInternacionalNumberValid(cel)) {
					return cel;
				}
			}

			// Procura por telefones locais (sem DDI)
			for (String phone : splitPhoneNumbers(string, getMinPhoneSize(ddi))) {

				// Remove os zeros iniciais
				while (phone.length() > 0 && phone.charAt(0) == '0') {
					phone = phone.substring(1);
				}

				// Adiciona o ddd se o telefone não for longo
				if (ddd != null && phone.length() <= getMaxPhoneSize(ddi)) {
					phone = ddd + phone;
				}

				// Testa o telefone
				if (isValidIgnoreNine(ddi, phone)) {
					phone = checkAddNineDigit(ddi + phone);
					return phone;
				}
			}

		}

		// Não achou celular
		return null;
	}

	/**
	 * Método para tentar inferir o celular de outros dados. O algoritmo analisa os dados de um celular em busca de números
	 * que possam ser um celular válido.
	 * @param strings lista de strings que podem conter celulares
	 * @return celular no formato +(ddi)(ddd)(numero) ou null
	 */
	public static String extraiCelular(String ddi, String ddd, String... strings) {
		// A call with a single String binds to the fixed-arity overload above, not this one. This
		// one treats each string as one number through getCelular and does not split it.
		if (strings != null) {
			for (String string : strings) {
				if (string != null) {
					String celular = getCelular(ddi, ddd, string);
					if (celular != null) {
						return celular;
					}
				}
			}
		}
		return null;
	}

	// "Apenas" uma extração, sem "loop" para tentar achar outros telefones
	public static String getCelular(String ddi, String ddd, String string) {

		// Celulares internacionais
		string = StringUtils.trim(string);

		// Começa com o sinal de +
		if (string.length() > 0 && string.charAt(0) == '+') {
			String cel = StringUtils.trim("+" + StringUtils.filtraNumeros(string), 16);
			if (isInternacionalNumberValid(cel)) {
				return cel;
			}
		}

		// Começa com 00
		string = StringUtils.filtraNumeros(string);
		if (string.length() > 1 && string.charAt(0) == '0' && string.charAt(1) == '0') {
			String cel = StringUtils.trim("+" + string.substring(2), 16);
			if (isInternacionalNumberValid(cel)) {
				return cel;
			}
		}

		// Procura por telefones locais (sem DDI)

		// Remove os zeros iniciais
		while (string.length() > 0 && string.charAt(0) == '0') {
			string = string.substring(1);
		}

		// Adiciona o ddd se o telefone não for longo
		if (ddd != null && string.length() <= getMaxPhoneSize(ddi))  {
			string = ddd + string;
		}

		// Valida
		return getValidCelular(ddi, string);
	}

	public static String getValidCelular(String ddi, String string) {

		// Testa o telefone
		if (isValidIgnoreNine(ddi, string)) {
			string = checkAddNineDigit(ddi + string);
			return string;
		}

		// Não achou celular
		return null;
	}

	// Valida usando o validador do país informado pelo código ISO
	public static boolean isInternacionalNumberValid(String isoCode, String number) {
		InternationalDirectDialingValidator validator = ISO_CODES.get(isoCode);
		// An unknown ISO code is never valid.
		if (validator == null) {
			return false;
		}
		return validator.isValid(number);
	}

	// Validador geral, esta é a chamada padrão
	public static boolean isInternacionalNumberValid(String ddi_ddd_phone) {
		// Any validator whose DDI prefixes the number and which accepts it gives true, so HashMap
		// iteration order cannot change the result.
		for (List<InternationalDirectDialingValidator> validators : KNOWN_DDIs.values()) {
			for (InternationalDirectDialingValidator validator : validators) {
				if (ddi_ddd_phone.startsWith(validator.getDdi()) && validator.isValid(ddi_ddd_phone)) {
					return true;
				}
			}
		}
		return false;
	}

	private static int getMinPhoneSize(String ddi) {
		List<InternationalDirectDialingValidator> validators = KNOWN_DDIs.get(ddi);
		if (validators == null || validators.isEmpty()) {
			// Unknown DDIs get a minimum chunk size of 6.
			return 6;
		} else {
			return validators.get(0).getMinLength() - validators.get(0).getDddLength();
		}
	}

	private static int getMaxPhoneSize(String ddi) {

		// Formato fixo no Brasil: DDD + 8 ou 9 números
		if (ddi.equals("+55")) {
			return 9;
		}

		List<InternationalDirectDialingValidator> validators = KNOWN_DDIs.get(ddi);
		if (validators == null || validators.isEmpty()) {
			return 9;
		} else {
			return validators.get(0).getMaxLength() - validators.get(0).getDddLength();
		}
	}

	// Valida ignorando o nono digito (DDD + número do telefone)
	private static boolean isValidIgnoreNine(String ddi, String ddd_phone) {
		if (ddi.equals("+55")) {
			// TODO: achar uma forma de deixar isto mais fixo
			return ddd_phone.length() >= 10 && ddd_phone.length() <= 11 && ddd_phone.charAt(0) != '0' && (
					(ddd_phone.length() == 10 && (ddd_phone.charAt(2) == '7' || ddd_phone.charAt(2) == '8' || ddd_phone.charAt(2) == '9')) ||
					(ddd_phone.length() == 11 && ddd_phone.charAt(2) == '9'));
		} else {
			return isInternacionalNumberValid(ddi + ddd_phone);
		}
	}

	public static boolean isValid(String ddi, String ddd_phone) {
		return isInternacionalNumberValid(ddi + ddd_phone);
	}

	public static boolean isValid(String isoCode, String ddi, String ddd_phone) {
		/// TODO: ArrumarBR
		if (isoCode == null) {
			return isInternacionalNumberValid(ddi + ddd_phone);
		} else {
			return isInternacionalNumberValid(isoCode, ddi + ddd_phone);
		}
	}

	// Divide uma string em possíveis telefones, ou seja, ignora os "0" na frente e
	// separa strings que possuem ", ou /" entre elas
	private static ArrayList<String> splitPhoneNumbers(String value, int minSize) {
		ArrayList<String> array = new ArrayList<>();
		if (value != null) {
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < value.length(); i++) {
				char ch = value.charAt(i);
				if (str.length() == 0 && ch == '0') {
					// Ignora os zeros iniciais
					continue;
				}
				if (ch >= '0' && ch <= '9') {
					str.append(ch);
					continue;
				}
				if (str.length() >= minSize) {
					array.add(str.toString());
					str = new StringBuilder();
				}
			}
			if (str.length() > 0) {
				array.add(str.toString());
			}
		}
		return array;
	}
	
	// Inclui um nono digito após o DDD (normalmente chamado para validar telefones sem o nono digito)
	public static String addNineDigit(String ddd_phone) {
		// Index 5 follows "+55" plus a two-digit DDD: "+551187654321" becomes "+5511987654321".
		return ddd_phone.substring(0, 5) + "9" + ddd_phone.substring(5);
	}

	// Remove o nono digito após o DDD
	public static String removeNineDigit(String ddd_phone) {
		return ddd_phone.substring(0, 5) + ddd_phone.substring(6);
	}

	// Gera um "SQL" em forma de texto para verificar a presença de um telefone
	public static void checkSqlNineDigit(String ddd_phone, String tabela, StringBuilder sql) {
		if (ddd_phone == null) {
			return;
		}
		// Appends an " or" clause matching the other form of the number: with the nine for 13
		// characters, without it for 14. The text starts with " or", so it must follow an existing
		// condition. Other inputs append nothing.
		if (ddd_phone.startsWith("+55")) {
			if (ddd_phone.length() == 13) {
				sql.append(" or ");
				sql.append(tabela);
				sql.append(".phone = '");
				sql.append(addNineDigit(ddd_phone).replace("'", "''"));
				sql.append("' ");
			} else if (ddd_phone.length() == 14 && ddd_phone.charAt(5) == '9') {
				sql.append(" or ");
				sql.append(tabela);
				sql.append(".phone = '");
				sql.append(removeNineDigit(ddd_phone).replace("'", "''"));
				sql.append("' ");
			}
		}		
	}
	
	// Verifica se um telefone possuí um nono digito (ou opcionalmente) insere o nono digito depois do DDD
	public static String checkAddNineDigit(String phone) {
		if (phone == null) {
			return null;
		}
		// Only 13-character "+55" numbers change. The nine goes in at index 5 unless that digit is
		// 7 and the next is 0, 7, 8 or 9. "+551187654321" becomes "+5511987654321", while
		// "+551170123456" stays as it is.
		if (phone.startsWith("+55") && phone.length() == 13) {
			char c5 = phone.charAt(5);
			char c6 = phone.charAt(6);
			if (c5 != '7' || (c6 != '0' && c6 != '7' && c6 != '8' && c6 != '9')) {
				phone = addNineDigit(phone);
			}
		}
		return phone;
	}
	
}
