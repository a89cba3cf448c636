/*
 * Lists the four text-match conditions a conversion rule can use, each with a display label,
 * resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum RegraConversaoCondicao
{
    IGUAL("Igual"),
    CONTEM("Contém"),
    COMECA_COM("Começa com"),
    TERMINA_COM("Termina com");

    private String value;

    RegraConversaoCondicao(String value)
    {
        this.value = value;
    }

    /**
     * Returns null for any value outside 0 to 3.
     */
    public static RegraConversaoCondicao get(int value)
    {
        for(RegraConversaoCondicao rRegraConversaoCondicao : values())
        {
            if(value == rRegraConversaoCondicao.ordinal())
            {
                return rRegraConversaoCondicao;
            }
        }

        return null;
    }

    public String getValue()
    {
        return value;
    }
}
