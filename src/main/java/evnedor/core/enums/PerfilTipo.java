/*
 * Two profile kinds; get maps an ordinal back, returning null for anything but 0 or 1.
 */
package evnedor.core.enums;

public enum PerfilTipo {
    COLABORADOR,
    RESPONSAVEL;

    public static PerfilTipo get(int value) {
        for (PerfilTipo tipo : values()) {
            if (value == tipo.ordinal()) {
                return tipo;
            }
        }
        return null;
    }
}
