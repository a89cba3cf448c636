/*
 * Holds one immutable row with an id, nome, carteirinha and a numeric foto value, built either
 * from explicit values or from the current row of a Cursor.
 */
package evnedor.android.data;

import android.database.Cursor;

public class Aluno {
    private final long id;
    private final String nome;
    private final String carteirinha;
    private final long foto;

    public Aluno(long id, String nome, String carteirinha, long foto) {
        this.id = id;
        this.nome = nome;
        this.carteirinha = carteirinha;
        this.foto = foto;
    }

    /**
     * Reads columns 0 to 3 of the cursor's current row by position, so the query must select them
     * in exactly this order.
     */
    public Aluno(Cursor c) {
        this.id = c.getLong(0);
        this.nome = c.getString(1);
        this.carteirinha = c.getString(2);
        this.foto = c.getLong(3);
    }

    public long getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getCarteirinha() {
        return carteirinha;
    }

    public long getFoto() {
        return foto;
    }
}
