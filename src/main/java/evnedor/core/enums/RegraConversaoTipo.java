/*
 * Lists the kinds of data a conversion rule can target, each with a display label; get maps a
 * stored integer to the constant at that ordinal, which is why new items go last.
 */
package evnedor.core.enums;

public enum RegraConversaoTipo
{
    //NÃO ALTERAR A SEGUINTE ORDEM (get usa o ordinal) - NOVOS ITENS SEMPRE NO FINAL
    ID_ALUNO("Id do Aluno"),
    NOME_ALUNO("Nome do Aluno"),
    UNIDADE("Unidade"),
    CURSO("Curso"),
    TURMA("Turma"),
    TAXA("Taxa"),
    TEMPLATE("Template"),
    CATEGORIA("Categoria"),
    USUARIO_ALUNO_EXTERNO("Usuário do Aluno");

    private final String value;

    RegraConversaoTipo(String value)
    {
        this.value = value;
    }

    /**
     * Linear search by ordinal: 4 gives TURMA, while negatives or 9 and above give null.
     */
    public static RegraConversaoTipo get(int value)
    {
        for(RegraConversaoTipo rRegraTipo : values())
        {
            if(value == rRegraTipo.ordinal())
            {
                return rRegraTipo;
            }
        }

        return null;
    }

    public String getValue()
    {
        return value;
    }
}
