/*
 * School shifts, each with a limit value, resolved from integers by ordinal either singly or as a
 * list.
 */
package evnedor.core.enums;

import java.util.ArrayList;
import java.util.List;

public enum Turnos
{
    /**
     * INTEGRAL shares VESPERTINO's limit of 780.
     */
    MATUTINO(480), VESPERTINO(780), NOTURNO(1110), INTEGRAL(780);

    private int horaLimite;

    Turnos(int horaLimite)
    {
        this.horaLimite = horaLimite;
    }

    public int getHoraLimite()
    {
        return this.horaLimite;
    }

    public static Turnos get(int value)
    {
        for(Turnos turno : values())
        {
            if(value == turno.ordinal())
            {
                return turno;
            }
        }

        return null;
    }

    /**
     * Keeps input order and size; an out-of-range entry adds null, and a null Integer in the list
     * throws on unboxing.
     */
    public static List<Turnos> get(List<Integer> permissoes)
    {
        List<Turnos> turnos = new ArrayList<Turnos>(permissoes.size());

        for(int turno : permissoes)
        {
            turnos.add(Turnos.get(turno));
        }

        return turnos;
    }
}
