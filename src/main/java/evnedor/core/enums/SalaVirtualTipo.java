/*
 * Virtual room types, each with a maximum headcount, resolved by ordinal, plus a load weight per
 * room.
 */
package evnedor.core.enums;

public enum SalaVirtualTipo
{
    NENHUM(0),
    PADRAO(70),
    VIDEO(30),

    OUTROS(-1),

    ZOOM(100),
    PADRAO_8X8(100),
    ;

    private final int maximoPessoas;

    SalaVirtualTipo(int maximoPessoas)
    {
        this.maximoPessoas = maximoPessoas;
    }

    /**
     * Indexes values() directly; out-of-range values give null.
     */
    public static SalaVirtualTipo get(int value)
    {
        if(value >= 0 && value < values().length)
        {
            return values()[value];
        }
        else
        {
            return null;
        }
    }

    public int getMaximoPessoas()
    {
        return maximoPessoas;
    }

    /**
     * Adds one to assistants, then the weight is that count squared times 8 for PADRAO or 24 for
     * VIDEO: PADRAO with 2 assistants gives 3*8*3 = 72; every other type gives 0.
     */
    public int calculaPeso(int assistentes)
    {
        int totalPessoas = assistentes + 1;

        int peso;

        switch(this)
        {
            case PADRAO:
                peso = totalPessoas * 8;
                break;
            case VIDEO:
                peso = totalPessoas * 24;
                break;
            default:
                return 0;
        }

        return peso * totalPessoas;
    }
}
