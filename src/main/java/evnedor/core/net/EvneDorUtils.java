package evnedor.core.net;

import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.OperationSystem;

public class EvneDorUtils {

	/**
	 * A null or blank legend falls back to the class name.
	 */
	public static String getLegenda(String legenda, String nomeDaTurma) {
		if (StringUtils.isBlank(legenda))
			return nomeDaTurma;
		else
			return legenda;
	}
	
	public static OperationSystem getPhoneOperationSystem(String phoneOs) {
		// The name is upper-cased before valueOf. An unknown name throws IllegalArgumentException.
		if (phoneOs != null)
			return OperationSystem.valueOf(phoneOs.toUpperCase());
		else
			return OperationSystem.ANDROID; // Mensagens que não informam o sistema são consideradas do Android.
	}
	
	/**
	 * Obtem a versão do app a partir de uma string tipo "1.1.0 (1022)"
	 */
	public static int getPhoneAppVersionCode(String phoneAppVersion){
		if(phoneAppVersion != null){
			int idxOpenParenthesis = phoneAppVersion.indexOf('(');
			if(idxOpenParenthesis >= 0){
				// Looks for the first ')' after the first '(', so "1.1.0 (1022)" gives 1022. Text
				// without both parentheses gives 0. Non-numeric content between them, including
				// spaces, throws NumberFormatException.
				int idxCloseParenthesis = phoneAppVersion.indexOf(')', idxOpenParenthesis);
				if(idxCloseParenthesis >= 0){
					return Integer.parseInt(phoneAppVersion.substring(idxOpenParenthesis + 1, idxCloseParenthesis));
				}
			}
		}
		return 0;
	}
}
