package evnedor.core.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Field that a conversion rule fills. get resolves an int by ordinal, so moving an entry changes
 * which field an existing int points to. The label in value also decides the CNAB layout.
 */
public enum RegraConversaoCampo
{
    //NÃO ALTERAR A SEGUINTE ORDEM (get usa o ordinal) - NOVOS ITENS SEMPRE NO FINAL

    CAMPO_RESERVADO_HEADER("Reservado Header CNAB240"),
    CAMPO_MENSAGEM1_HEADER_LOTE("Mensagem1 Header Lote CNAB240"), //Mensagem
    CAMPO_MENSAGEM2_HEADER_LOTE("Mensagem2 Header Lote CNAB240"), //Mensagem
    CAMPO_USO_LIVRE_SEGMENTOP("Uso Livre Segmento P CNAB240"),
    CAMPO_MENSAGEM3_SEGMENTOR("Mensagem3 Segmento R CNAB240"),
    CAMPO_MENSAGEM4_SEGMENTOR("Mensagem4 Segmento R CNAB240"),
    /**
     * Entries built with false are left out of getShowOnSelectedItensValues, but get still
     * resolves them.
     */
    CAMPO_CPF_RESPONSAVEL_SEGMENTOQ("CPF Responsável Segmento Q CNAB240", false), //CPF do Responsável
    CAMPO_VALOR_SEGMENTOP("Valor Segmento P CNAB240", false), //Valor
    CAMPO_DATA_VENCIMENTO_SEGMENTOP("Data de Vencimento Segmento P CNAB240", false), //Data de vencimento
    CAMPO_NUMERO_DOCUMENTO_COBRANCA("Número de Documento da Cobrança CNAB240", false), //Numero do Documento

    CAMPO_NOME_SEGMENTOQ("Nome Segmento Q CNAB240"),
    CAMPO_HEADER_CNAB_400("Header CNAB400"),
    CAMPO_DETALHE_CNAB_400("Detalhe CNAB400"),
    CAMPO_TRAILER_CNAB_400("Trailer CNAB400"),

    CAMPO_IDENTIFICACAO_TITULO_EMPRESA_SEGMENTOP("Identificação Titulo Empresa Segmento P CNAB240"),
    /**
     * This label contains both "CNAB240" and "CNAB400", so it passes the filter for either CNAB
     * type.
     */
    CAMPO_NUMERO_CONTA_BANCARIA("Número Conta Bancária CNAB240 e CNAB400"), //Número da Conta Bancária
    CAMPO_MENSAGEM1_SEGMENTOS("Mensagem1 Segmento S CNAB240"),
    CAMPO_MENSAGEM2_SEGMENTOS("Mensagem2 Segmento S CNAB240"),
    CAMPO_MENSAGEM3_SEGMENTOS("Mensagem3 Segmento S CNAB240"),
    CAMPO_MENSAGEM4_SEGMENTOS("Mensagem4 Segmento S CNAB240"),
    CAMPO_MENSAGEM5_SEGMENTOS("Mensagem5 Segmento S CNAB240"),

    CAMPO_MENSAGEM1_CNAB400_TIPO2("Mensagem1 CNAB400 Tipo 2"),
    CAMPO_MENSAGEM2_CNAB400_TIPO2("Mensagem2 CNAB400 Tipo 2"),
    CAMPO_MENSAGEM3_CNAB400_TIPO2("Mensagem3 CNAB400 Tipo 2"),
    CAMPO_MENSAGEM4_CNAB400_TIPO2("Mensagem4 CNAB400 Tipo 2");

    private final String value;
    private final boolean showOnSelectedItens;

    /**
     * The one-argument form makes the entry visible in selection lists.
     */
    RegraConversaoCampo(String value)
    {
        this.value = value;
        this.showOnSelectedItens = true;
    }

    RegraConversaoCampo(String value, boolean showOnSelectedItens)
    {
        this.value = value;
        this.showOnSelectedItens = showOnSelectedItens;
    }

    /**
     * Linear search by ordinal. There are 25 entries, so 0..24 resolve; 25 or -1 return null.
     */
    public static RegraConversaoCampo get(int value)
    {
        for(RegraConversaoCampo rRegraCampo : values())
        {
            if(value == rRegraCampo.ordinal())
            {
                return rRegraCampo;
            }
        }

        return null;
    }

    /**
     * Método retorna array de valores que tem permissão para exibir em combobox ou lista, considerando o tipo de CNAB informado.
     *
     * @param cnabTipo        Tipo de CNAB utilizado pela unidade
     * @return RegraConversaoCampo[]    Array de Ítens de Regra exibíveis e válidos para o tipo de CNAB.
     */
    public static RegraConversaoCampo[] getShowOnSelectedItensValues(CNABTipo cnabTipo)
    {
        // Results keep declaration order.
        List<RegraConversaoCampo> showOnSelectedItensValues = new ArrayList<>();

        RegraConversaoCampo[] regrasConversao = RegraConversaoCampo.values();

        for(RegraConversaoCampo regraCampo : regrasConversao)
        {
            // Both conditions must hold, so a visible entry whose label names neither layout is
            // never offered.
            if(regraCampo.isShowOnSelectedItens() && regraCampo.isRegraTipoCnabValido(cnabTipo))
            {
                showOnSelectedItensValues.add(regraCampo);
            }
        }

        return showOnSelectedItensValues.toArray(new RegraConversaoCampo[]{});
    }

    public boolean isRegraCNAB400()
    {
        // This is a substring test on the label. Renaming a label without "CNAB400" drops the
        // entry from the CNAB400 filter.
        return this.value.contains("CNAB400");
    }

    /**
     * Método utilizado para identificar se o Tipo de CNAB configurado na Unidade pode ser encontrado dentro do valor definindo o tipo (CNAB240 ou CNAB400) do enum em questão.
     * Deve-se utilizar isRegraCNAB240 ou isRegraCNAB400 para verificar, conforme suas próprias propriedades e valor.
     */
    public boolean isRegraTipoCnabValido(CNABTipo cnabTipo)
    {
        // cnabTipo must not be null. A label naming both layouts is valid for either type.
        return (this.isRegraCNAB400() && cnabTipo.isCNABTipo400()) || (this.isRegraCNAB240() && cnabTipo.isCNABTipo240());
    }

    public boolean isRegraCNAB240()
    {
        return this.value.contains("CNAB240");
    }

    public String getValue()
    {
        return value;
    }

    public boolean isShowOnSelectedItens()
    {
        return showOnSelectedItens;
    }
}
