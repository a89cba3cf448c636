/*
 * Two form processing modes, with COPIA_FORM as the default.
 */
package evnedor.core.enums;

public enum TipoProcessamento
{
    COPIA_FORM,
    FORM_UNICO;

    public static TipoProcessamento getDefault(boolean permiteEdicaoResposta)
    {
        return COPIA_FORM;
    }
}
