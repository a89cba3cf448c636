/*
 * Orders the levels of a journey tree, each holding the label for creating a new entry at that
 * level; declaration order decides which level comes next.
 */
package evnedor.core.enums;

public enum M3iJourneyLevel {
    ESTAGIO("Novo Estágio"),
    CATEGORIA("Nova Categoria"),
    SUB_CATEGORIA("Nova Subcategoria"),
    ITEM("Novo Item");

    private final String newText;

    M3iJourneyLevel(String newText) {
        this.newText = newText;
    }

    public static M3iJourneyLevel get(int level) {
        if (level >= 0 && level < values().length) {
            return values()[level];
        } else {
            return null;
        }
    }

    /**
     * ITEM is last, so its next level is get(4), which returns null.
     */
    public M3iJourneyLevel getNextLevel() {
        return get(ordinal() + 1);
    }

    public String getNewText() {
        return newText;
    }
}
