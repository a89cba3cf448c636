/*
 * Feed kinds stored by ordinal, each tied to a category area. CLIPS and EVENTOS share one area,
 * and the last two have none, so getArea can return null.
 */
package evnedor.core.enums;

public enum FeedType {
    CLIPS(CategoriaArea.CLIPS_EVENTOS),
    EVENTOS(CategoriaArea.CLIPS_EVENTOS),
    AGENDA(CategoriaArea.AGENDA),
    DIARIO(CategoriaArea.DIARIO),
    GRUPO_MENSAGENS(null),
    HISTORICO_ENTRADA_SAIDA(null);

    private final CategoriaArea area;

    FeedType(CategoriaArea area) {
        this.area = area;
    }

    public CategoriaArea getArea() {
        return area;
    }

    public static FeedType get(int value) {
        for (FeedType t : values()) {
            if (value == t.ordinal()) return t;
        }
        return null;
    }

}
