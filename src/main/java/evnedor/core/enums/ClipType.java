/*
 * Maps each clip kind to a one-byte code and a video flag, and sorts kinds into groups by code
 * range. Codes 20 to 27 count as Google documents. Every code from 20 upward counts as
 * Google-stored, and that includes the YouTube and Vimeo entries.
 */
package evnedor.core.enums;

import evnedor.commons.types.ByteEnumValue;

public enum ClipType implements ByteEnumValue {

    TEXTO(0),
    GDOC_DOCUMENTO(20),
    GDOC_IMAGEM(21),
    GDOC_AUDIO(22),
    GDOC_DADOS(23),
    GDOC_VIDEO(24, true),
    GDOC_PDF(25),
    GDOC_FORM(26),
    GDOC_ALBUM(27),
    YOUTUBE_VIDEO(30, true),
    VIMEO_VIDEO(31, true);

    private final byte value;
    private final boolean video;

    ClipType(int value) {
        this(value, false);
    }

    ClipType(int value, boolean video) {
        this.value = (byte) value;
        this.video = video;
    }

    public byte getValue() {
        return value;
    }

    public static ClipType get(Byte value) {
        if (value == null) return null;
        else return get(value.byteValue());
    }

    /**
     * Scans the constants in order. A code with no constant, such as 5, yields null.
     */
    public static ClipType get(byte value) {
        for (ClipType ct : values()) if (value == ct.value) return ct;
        return null;
    }

    public boolean isGoogleStored() {
        return value >= GDOC_DOCUMENTO.value;
    }

    public boolean isGoogleDoc() {
        return value >= GDOC_DOCUMENTO.value && value < YOUTUBE_VIDEO.value;
    }

    public boolean isVideo() {
        return video;
    }
}
