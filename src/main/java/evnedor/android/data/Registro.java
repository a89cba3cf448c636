/*
 * Holds one immutable row linking an aluno id to a date and a ClipEntradaSaida sentido. It is
 * built only inside this package from a cursor row with id, aluno, date and sentido at positions 0
 * to 3.
 */
package evnedor.android.data;

import android.database.Cursor;

import evnedor.android.utils.DbUtils;
import evnedor.core.enums.ClipEntradaSaida;

import java.util.Date;

public class Registro {
    private final long id;
    private final long aluno;
    private final Date data;
    private final ClipEntradaSaida sentido;

    Registro(Cursor c) {
        id = c.getLong(0);
        aluno = c.getLong(1);
        data = DbUtils.getDate(c, 2);
        // The sentido column holds an int mapped back through ClipEntradaSaida.get.
        sentido = ClipEntradaSaida.get(c.getInt(3));
    }

    public long getId() {
        return id;
    }

    public long getAluno() {
        return aluno;
    }

    public Date getData() {
        return data;
    }

    public ClipEntradaSaida getSentido() {
        return sentido;
    }
}
