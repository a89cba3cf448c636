/*
 * Lists the two commands a conversion rule can use, each with a display label, and maps a stored
 * ordinal back to a constant.
 */
package evnedor.core.enums;

public enum RegraConversaoComando
{
    USAR_CONTEUDO("Usar Conteúdo"),
    USAR_CONDICAO("Usar Condição");

    private String value;

    RegraConversaoComando(String value)
    {
        this.value = value;
    }

    /**
     * Returns null for any value outside 0 to 1, and reordering the constants changes what stored
     * numbers mean.
     */
    public static RegraConversaoComando get(int value)
    {
        for(RegraConversaoComando rRegraConversaoComando : values())
        {
            if(value == rRegraConversaoComando.ordinal())
            {
                return rRegraConversaoComando;
            }
        }

        return null;
    }

    public String getValue()
    {
        return value;
    }
}
