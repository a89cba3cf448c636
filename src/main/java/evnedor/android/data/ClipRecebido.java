/*
 * Holds a received clip: delivery date, source group with its type and name, event header flag and
 * event data, status, message, school name and reminder settings. Instances come either from a
 * full set of values through the public constructor or from a cursor row through loadFromCursor.
 * Code outside this package sees only getters.
 */
package evnedor.android.data;

import android.database.Cursor;

import evnedor.android.utils.DbUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.GrupoTipo;

import java.util.Date;

public class ClipRecebido {
    private long id;
    private Date dataEntrega;
    private long grupo;
    private GrupoTipo grupoTipo;
    private String grupoNome;
    private boolean cabecalhoEvento;
    private Date eventoData;
    private ClipStatus status;
    private String mensagem;
    private String eventoLocAddress;
    private String escolaNome;
    private int lembretes;
    private Date lembreteHorSemana;
    private Date lembreteHorFim;

    public ClipRecebido(long id, Date dataEntrega, long grupo, GrupoTipo grupoTipo, String grupoNome, boolean cabecalhoEvento, Date eventoData, ClipStatus status, String mensagem, String eventoLocAddress, String escolaNome, int lembretes, Date lembreteHorSemana, Date lembreteHorFim) {
        this.id = id;
        this.dataEntrega = dataEntrega;
        this.grupo = grupo;
        this.grupoTipo = grupoTipo;
        this.grupoNome = grupoNome;
        this.cabecalhoEvento = cabecalhoEvento;
        this.eventoData = eventoData;
        this.status = status;
        this.mensagem = mensagem;
        this.eventoLocAddress = eventoLocAddress;
        this.escolaNome = escolaNome;
        this.lembretes = lembretes;
        this.lembreteHorSemana = lembreteHorSemana;
        this.lembreteHorFim = lembreteHorFim;
    }

    /**
     * Package-private and ignores the column count that loadFromCursor returns.
     */
    ClipRecebido(Cursor c) {
        loadFromCursor(c);
    }

    /**
     * Fills every field from columns 0 to 13 of the current row by position and returns 14. That
     * value is the number of columns consumed and also the index of the first column after them,
     * so package code reading a wider row can start its own columns there.
     */
    int loadFromCursor(Cursor c) {
        this.id = c.getLong(0);
        this.dataEntrega = DbUtils.getDate(c, 1);
        this.grupo = c.getLong(2);
        // The group type and, below, the status are stored as ints and mapped back through
        // GrupoTipo.get and ClipStatus.get.
        this.grupoTipo = GrupoTipo.get(c.getInt(3));
        this.grupoNome = c.getString(4);
        this.cabecalhoEvento = DbUtils.getBoolean(c, 5);
        this.eventoData = DbUtils.getDate(c, 6);
        this.status = ClipStatus.get(c.getInt(7));
        this.mensagem = c.getString(8);
        this.eventoLocAddress = c.getString(9);
        this.escolaNome = c.getString(10);
        this.lembretes = c.getInt(11);
        this.lembreteHorSemana = DbUtils.getDate(c, 12);
        this.lembreteHorFim = DbUtils.getDate(c, 13);
        return 14;
    }

    public long getId() {
        return id;
    }

    public Date getDataEntrega() {
        return dataEntrega;
    }

    public long getGrupo() {
        return grupo;
    }

    public GrupoTipo getGrupoTipo() {
        return grupoTipo;
    }

    public String getGrupoNome() {
        return grupoNome;
    }

    public boolean isCabecalhoEvento() {
        return cabecalhoEvento;
    }

    public Date getEventoData() {
        return eventoData;
    }

    public ClipStatus getStatus() {
        return status;
    }

    public String getMensagem() {
        return mensagem;
    }

    public String getEventoLocAddress() {
        return eventoLocAddress;
    }

    public String getEscolaNome() {
        return escolaNome;
    }

    public int getLembretes() {
        return lembretes;
    }

    public Date getLembreteHorSemana() {
        return lembreteHorSemana;
    }

    public Date getLembreteHorFim() {
        return lembreteHorFim;
    }
}
