/*
 * Stand-in do cliente Vimeo (com.vimeo): estado da conversão de um vídeo.
 */
package com.vimeo.enums;

public enum TranscodeStatus {
	IN_PROGRESS, COMPLETE, ERROR;

	/** "in_progress", "complete" ou "error", como a API responde; null para outro valor. */
	public static TranscodeStatus get(String valor) {
		for (TranscodeStatus s : values())
			if (s.name().equalsIgnoreCase(valor))
				return s;
		return null;
	}
}
