/*
 * Album processing statuses, resolved from an integer by declaration position, with null for
 * numbers outside 0..3.
 */
package evnedor.core.enums;

public enum ClipAlbumStatus {
	AGUARDANDO_UPLOAD,
	AGUARDANDO_PROCESSAMENTO,
	FINALIZADO,
	ERRO_UPLOAD;

	public static ClipAlbumStatus get(int status) {
		for (ClipAlbumStatus st : ClipAlbumStatus.values())
			if (st.ordinal() == status)
				return st;
		return null;
	}

}
