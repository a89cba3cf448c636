/*
 * Album kinds, each linked to the clip type it maps to.
 */
package evnedor.core.enums;

public enum ClipAlbumType {
	IMAGEM(ClipType.GDOC_IMAGEM),
	VIDEO(ClipType.VIMEO_VIDEO),
	/**
	 * Carries no clip type, so getClipType returns null for it.
	 */
	IMAGEM_BD(null),
	FORM(ClipType.GDOC_FORM),
	YOUTUBE_VIDEO(ClipType.YOUTUBE_VIDEO);

	private ClipType clipType;

	ClipAlbumType(ClipType clipType) {
		this.clipType = clipType;
	}

	public ClipType getClipType() {
		return clipType;
	}

	public static ClipAlbumType get(int tipo) {
		for (ClipAlbumType tp : ClipAlbumType.values())
			if (tipo == tp.ordinal())
				return tp;
		return null;
	}

}
