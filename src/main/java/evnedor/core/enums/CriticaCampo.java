/*
 * Names the header and segment fields that can be flagged, each with a display label and a flag
 * saying whether it is offered among selected items. Integer codes are ordinals, and
 * getShowOnSelectedItensValues filters the constants by that flag.
 */
package evnedor.core.enums;

import java.util.ArrayList;
import java.util.List;

public enum CriticaCampo {
    CAMPO_RESERVADO_HEADER("Reservado Header"),
    CAMPO_MENSAGEM1_HEADER_LOTE("Mensagem1 Header Lote"),
    CAMPO_MENSAGEM2_HEADER_LOTE("Mensagem2 Header Lote"),
    CAMPO_USO_LIVRE_SEGMENTOP("Uso Livre Segmento P"),
    CAMPO_MENSAGEM3_SEGMENTOR("Mensagem3 Segmento R"),
    CAMPO_MENSAGEM4_SEGMENTOR("Mensagem4 Segmento R"),
    CAMPO_CPF_RESPONSAVEL_SEGMENTOQ("CPF Responsável Segmento Q", false),
    CAMPO_VALOR_SEGMENTOP("Valor Segmento P", false),
    CAMPO_DATA_VENCIMENTO_SEGMENTOP("Data de Vencimento Segmento P", false);

    private String value;
    /**
     * Set to true by the one-argument constructor; only the last three constants pass false
     * explicitly.
     */
    private boolean showOnSelectedItens;

    CriticaCampo(String value) {
        this.value = value;
        this.showOnSelectedItens = true;
    }

    CriticaCampo(String value, boolean showOnSelectedItens) {
        this.value = value;
        this.showOnSelectedItens = showOnSelectedItens;
    }

    /**
     * Returns null for any code outside the ordinal range 0 to 8.
     */
    public static CriticaCampo get(int value) {
        for (CriticaCampo cte : CriticaCampo.values())
            if (value == cte.ordinal()) return cte;
        return null;
    }

    /**
     * Builds a new array in declaration order each call, holding the six constants whose flag is
     * true.
     */
    public static CriticaCampo[] getShowOnSelectedItensValues() {
        List<CriticaCampo> list = new ArrayList<CriticaCampo>();
        for (CriticaCampo cc : CriticaCampo.values()) {
            if (cc.isShowOnSelectedItens()) list.add(cc);
        }
        return list.toArray(new CriticaCampo[list.size()]);
    }

    public String getValue() {
        return value;
    }

    public boolean isShowOnSelectedItens() {
        return showOnSelectedItens;
    }
}
