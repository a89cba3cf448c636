/*
 * Whether a virtual-account split is a fixed amount or a percentage.
 */
package evnedor.core.enums;

public enum SplitContaVirtualTipo
{
    VALOR, PERCENTUAL;

    /**
     * Resolves by ordinal; anything but 0 or 1 gives null.
     */
    public static SplitContaVirtualTipo get(int value)
    {
        for(SplitContaVirtualTipo tipo : values())
        {
            if(tipo.ordinal() == value)
            {
                return tipo;
            }
        }

        return null;
    }
}
