/*
 * Recipient types as bit flags whose values combine into one int mask; getTodos and getValue(List)
 * build masks with OR, and list(int) unpacks one.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

import java.util.ArrayList;
import java.util.List;

public enum ResponsavelTipo implements IntEnumValue
{
    OUTROS   (0),
    ALUNOS (1),
    RESPONSAVEIS   (2),
    TERCEIROS   (4);

    private final int value;

    ResponsavelTipo(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Always RESPONSAVEIS, plus ALUNOS when enabled: true gives 2|1 = 3, false gives 2.
     */
    public static int getTodos(boolean acessoAlunosHabilitado)
    {
        int todos = RESPONSAVEIS.getValue();

        if(acessoAlunosHabilitado)
        {
            todos |= ALUNOS.getValue();
        }

        return todos;
    }

    /**
     * An empty list yields 0; duplicates leave the mask unchanged because OR is idempotent.
     */
    public static int getValue(List<ResponsavelTipo> destinos)
    {
        int valor = 0;

        for(ResponsavelTipo responsavelTipo : destinos)
        {
            valor |= responsavelTipo.getValue();
        }

        return valor;
    }

    public static List<ResponsavelTipo> list(boolean acessoAlunosHabilitado)
    {
        // Holds at most ALUNOS then RESPONSAVEIS, in that order.
        ArrayList<ResponsavelTipo> lista = new ArrayList<>(values().length - 1);

        if(acessoAlunosHabilitado)
        {
            lista.add(ALUNOS);
        }

        lista.add(RESPONSAVEIS);

        return lista;
    }

    /**
     * Mask 6 yields RESPONSAVEIS and TERCEIROS; OUTROS, valued 0, is never returned since 0 &
     * tipos is always 0.
     */
    public static List<ResponsavelTipo> list(int tipos)
    {
        ArrayList<ResponsavelTipo> lista = new ArrayList<>(values().length);

        for(ResponsavelTipo iResponsavelTipo : values())
        {
            if((iResponsavelTipo.value & tipos) != 0)
            {
                lista.add(iResponsavelTipo);
            }
        }

        return lista;
    }

    /**
     * Matches the flag value, not the ordinal, so get(4) is TERCEIROS and a combined mask such as
     * 3 gives null.
     */
    public static ResponsavelTipo get(int value)
    {
        for(ResponsavelTipo iResponsavelTipo : values())
        {
            if(value == iResponsavelTipo.getValue())
            {
                return iResponsavelTipo;
            }
        }

        return null;
    }
}
