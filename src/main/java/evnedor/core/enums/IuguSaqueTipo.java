/*
 * Four withdrawal kinds; get turns an ordinal back into one and returns null outside 0 to 3.
 */
package evnedor.core.enums;

public enum IuguSaqueTipo {
    NORMAL,
    TAXAS,
    COMISSOES,
    HOMOLOGACAO;

    public static IuguSaqueTipo get(int value) {
        for (IuguSaqueTipo tipo : values()) {
            if (value == tipo.ordinal()) {
                return tipo;
            }
        }
        return null;
    }
}
