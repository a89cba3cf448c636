/*
 * Key kinds stored by ordinal; get maps 0 to 4 back to a constant and returns null otherwise.
 */
package evnedor.core.enums;

public enum EDSChaveTipo {
    NENHUMA,
    CHAVE,
    DATA_DO_REGISTRO,
    CODIGO,
    FLAG_LIDO;


    public static EDSChaveTipo get(int value) {
        for (EDSChaveTipo tipo : EDSChaveTipo.values()) {
            if (tipo.ordinal() == value) return tipo;
        }
        return null;
    }
}
