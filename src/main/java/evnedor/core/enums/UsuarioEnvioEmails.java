/*
 * Email delivery states for a user, resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum UsuarioEnvioEmails
{
    NORMAL,
    RECUSADO,
    BOUNCE,
    INVALID,
    BLOCK,
    SPAM_REPORTS;


    /**
     * Returns null outside 0 to 5.
     */
    public static UsuarioEnvioEmails get(int value)
    {
        for(UsuarioEnvioEmails usuarioEnvioEmails : values())
        {
            if(value == usuarioEnvioEmails.ordinal())
            {
                return usuarioEnvioEmails;
            }
        }

        return null;
    }
}
