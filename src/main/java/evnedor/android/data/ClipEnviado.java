/*
 * Models a clip being sent, with its message, target group, aluno, attached file, upload state and
 * transcode state. The public constructor takes the values chosen when the clip is composed. The
 * package-private cursor constructor rebuilds a stored row through loadFromCursor. Setters let
 * later steps record the id, hash, GDoc id, status, motivo, storage, Vimeo id and transcode
 * values. toString joins every field into one comma-separated line.
 */
package evnedor.android.data;

import android.database.Cursor;

import evnedor.android.utils.DbUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.FeedType;

import java.util.Date;

public class ClipEnviado {
    private long id;
    private ClipType tipo;
    private String mensagem;
    private Date data;
    private boolean responsavel;
    private long grupo;
    private long aluno;
    private String arquivo;
    private FeedType feedType;
    private String hash;
    private String gDocId;
    private ClipStatus status;
    private String motivo;
    private String resumeUrl;
    private int statusEnviado;
    private Date lastSend;
    /**
     * Kept as the single string given by the caller or read from column 16; this class does not
     * parse it.
     */
    private String turmas;
    private long storage;
    private long responsavelId;
    private long categoria;
    private long agrupamento;
    private String vimeoPrivateId;
    private Date transcodeStart;
    private int transcodeCount;

    /**
     * Leaves id at 0, gDocId, motivo, resumeUrl and lastSend at null, and statusEnviado at 0. Of
     * these, only id, gDocId and motivo can be filled afterwards through setters.
     */
    public ClipEnviado(ClipType tipo, String mensagem, Date data, boolean responsavel, long grupo, long aluno, FeedType feedType, String arquivo, String hash, ClipStatus status, String turmas, long storage, long responsavelId, long categoria, long agrupamento, String vimeoPrivateId, Date transcodeStart, int transcodeCount) {
        this.tipo = tipo;
        this.mensagem = mensagem;
        this.data = data;
        this.responsavel = responsavel;
        this.grupo = grupo;
        this.aluno = aluno;
        this.feedType = feedType;
        this.arquivo = arquivo;
        this.hash = hash;
        this.status = status;
        this.turmas = turmas;
        this.storage = storage;
        this.responsavelId = responsavelId;
        this.categoria = categoria;
        this.agrupamento = agrupamento;
        this.vimeoPrivateId = vimeoPrivateId;
        this.transcodeStart = transcodeStart;
        this.transcodeCount = transcodeCount;
    }

    /**
     * Package-private, so only code in this package builds instances from query rows.
     */
    ClipEnviado(Cursor c) {
        loadFromCursor(c);
    }

    /**
     * Reads the current row by fixed position: columns 0 to 16, then 18, then 20 to 25. Columns 17
     * and 19 are left unread, so any change to the query's column list must shift these indexes
     * too. The type column is narrowed to a byte before ClipType.get, so a stored value outside
     * -128 to 127 wraps; for example, 200 becomes -56.
     */
    private void loadFromCursor(Cursor c) {
        this.id = c.getLong(0);
        this.tipo = ClipType.get((byte) c.getInt(1));
        this.mensagem = c.getString(2);
        this.data = DbUtils.getDate(c, 3);
        this.responsavel = DbUtils.getBoolean(c, 4);
        this.grupo = c.getLong(5);
        this.aluno = c.getLong(6);
        // FeedType and ClipStatus are stored as ints and mapped back through their get methods.
        this.feedType = FeedType.get(c.getInt(7));
        this.arquivo = c.getString(8);
        this.hash = c.getString(9);
        this.gDocId = c.getString(10);
        this.status = ClipStatus.get(c.getInt(11));
        this.motivo = c.getString(12);
        this.resumeUrl = c.getString(13);
        this.statusEnviado = c.getInt(14);
        this.lastSend = DbUtils.getDate(c, 15);
        this.turmas = c.getString(16);
        this.storage = c.getLong(18);
        this.responsavelId = c.getLong(20);
        this.categoria = c.getLong(21);
        this.agrupamento = c.getLong(22);
        this.vimeoPrivateId = c.getString(23);
        this.transcodeStart = DbUtils.getDate(c, 24);
        this.transcodeCount = c.getInt(25);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ClipType getTipo() {
        return tipo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public Date getData() {
        return data;
    }

    public boolean isResponsavel() {
        return responsavel;
    }

    public long getGrupo() {
        return grupo;
    }

    public long getAluno() {
        return aluno;
    }

    public FeedType getFeedType() {
        return feedType;
    }

    public String getArquivo() {
        return arquivo;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getGDocId() {
        return gDocId;
    }

    public void setGDocId(String gdocId) {
        this.gDocId = gdocId;
    }

    public ClipStatus getStatus() {
        return status;
    }

    public void setStatus(ClipStatus status) {
        this.status = status;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public String getTurmas() { return turmas; }

    public long getStorage() {
        return storage;
    }

    public void setStorage(long storage) {
        this.storage = storage;
    }

    public long getResponsavelId() {
        return responsavelId;
    }

    public long getCategoria() {
        return categoria;
    }

    public long getAgrupamento() {
        return agrupamento;
    }

    public String getVimeoPrivateId() {
        return vimeoPrivateId;
    }

    public void setVimeoPrivateId(String vimeoPrivateId) {
        this.vimeoPrivateId = vimeoPrivateId;
    }

    public Date getTranscodeStart() {
        return transcodeStart;
    }

    public void setTranscodeStart(Date transcodeStart) {
        this.transcodeStart = transcodeStart;
    }

    public int getTranscodeCount() {
        return transcodeCount;
    }

    public void setTranscodeCount(int transcodeCount) {
        this.transcodeCount = transcodeCount;
    }

    /**
     * Concatenates all 24 fields in declaration order, including resumeUrl, statusEnviado and
     * lastSend, which have no getters. Null fields print as the text null, and dates print through
     * Date.toString in the default time zone.
     */
    @Override
    public String toString() {
        return this.id + ", " +
                this.tipo + ", " +
                this.mensagem + ", " +
                this.data + ", " +
                this.responsavel + ", " +
                this.grupo + ", " +
                this.aluno + ", " +
                this.arquivo  + ", " +
                this.feedType + ", " +
                this.hash  + ", " +
                this.gDocId  + ", " +
                this.status  + ", " +
                this.motivo + ", " +
                this.resumeUrl + ", " +
                this.statusEnviado + ", " +
                this.lastSend + ", " +
                this.turmas + ", " +
                this.storage + ", " +
                this.responsavelId + ", " +
                this.categoria + ", " +
                this.agrupamento  + ", " +
                this.vimeoPrivateId + ", " +
                this.transcodeStart + ", " +
                this.transcodeCount;
    }
}
