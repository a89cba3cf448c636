/*
 * Sync modes stored by ordinal, each with a display description; get returns null for codes
 * outside the constant range. Inserting a constant shifts the codes of every constant after it.
 */
package evnedor.core.enums;

public enum EscolaTipoSincronizacao {
    SEM_SINCRONIZACAO("Nenhuma"),
    SINCRONIZACAO_AUTOMATICA("Sincronização Automática"),
    GENNERA_VIA_EMAIL("Gennera por Email"),
    SPONTE_EDUCACIONAL("Importação Sponte"),
    ARQUIVO_CSV("Planilha de Importação"),
    AGUARDANDO_ARQUIVO_CSV("Aguardando Importação de Planilha"),
    AGUARDANDO_SINCRONIZACAO("Aguardando Sincronização Automática"),
    /**
     * Has the same description as SEM_SINCRONIZACAO, so the description alone cannot tell these
     * two apart.
     */
    SEM_SINCRONIZACAO_COM_CODIGO_MANUAL("Nenhuma"),
    FORLEVEN_JSON("Forleven por importação"),
    SOMENTE_FOTO_ALUNOS("Sincronização Automática apenas de Fotos");

    private final String descricao;

    EscolaTipoSincronizacao(String descricao) {
        this.descricao = descricao;
    }

    public static EscolaTipoSincronizacao get(int value) {
        for (EscolaTipoSincronizacao sinc : EscolaTipoSincronizacao.values()) {
            if (sinc.ordinal() == value) return sinc;
        }
        return null;
    }

    public String getDescricao() {
        return descricao;
    }
}
