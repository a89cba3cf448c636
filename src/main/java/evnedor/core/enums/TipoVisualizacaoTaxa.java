/*
 * Which people's information a fee view shows, resolved by ordinal.
 */
package evnedor.core.enums;

public enum TipoVisualizacaoTaxa
{
    INFOS_RESPONSAVEL_FINANCEIRO,
    INFOS_TODOS;

    /**
     * Returns null for anything but 0 or 1.
     */
    public static TipoVisualizacaoTaxa get(int value)
    {
        for(TipoVisualizacaoTaxa status : values())
        {
            if(value == status.ordinal())
            {
                return status;
            }
        }

        return null;
    }
}
