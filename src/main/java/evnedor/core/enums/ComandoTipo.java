/*
 * Lists command kinds whose integer codes are their declaration ordinals, so inserting or
 * reordering constants changes the stored codes.
 */
package evnedor.core.enums;

public enum ComandoTipo {
    TIPO_COMANDO_DESCONHECIDO,
    TIPO_COMANDO_ENVIAR_CLIP,
    TIPO_COMANDO_EXCLUIR_CLIP,
    TIPO_COMANDO_ENVIAR_CONFIRMACAO_LEITURA,
    TIPO_COMANDO_ATUALIZAR_CURTIDAS,
    TIPO_COMANDO_ENVIAR_RESPOSTA_ENQUETE,
    TIPO_COMANDO_ATUALIZAR_VISTO;

    /**
     * Returns null for negative or out-of-range codes, such as 7.
     */
    public static ComandoTipo get(int value) {
        for (ComandoTipo tipo : ComandoTipo.values()) if (value == tipo.ordinal()) return tipo;
        return null;
    }
}
