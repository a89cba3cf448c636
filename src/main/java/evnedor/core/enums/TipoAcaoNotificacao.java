/*
 * Recipients a notification action can target, resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum TipoAcaoNotificacao
{
    ENVIAR_CLIP_RESPONSAVEL_FINANCEIRO,
    ENVIAR_CLIP_TODOS_RESPONSAVEIS,
    ENVIAR_CLIP_ALUNO;

    /**
     * Returns null for values outside 0 to 2.
     */
    public static TipoAcaoNotificacao get(int value)
    {
        for(TipoAcaoNotificacao status : values())
        {
            if(value == status.ordinal())
            {
                return status;
            }
        }

        return null;
    }
}
