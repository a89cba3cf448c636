/*
 * Reports that a recipient read a piece of content, identified by command id, clip id, recipient
 * user, read date, and an origin label with its id. The six fields go into the tag map in
 * encodeData and come back through casts in decodeData. TAG_COMANDO_ID, TAG_USUARIO_DESTINO,
 * TAG_ORIGEM and TAG_ID_ORIGEM are shared with SenderAnswerChangeMessage.
 */
package evnedor.core.net;

import java.util.Date;
import java.util.Map;

/**
 * Mensagem enviada pela base para informar que um conteúdo foi lido por um destinatário.
 * Este conteúdo pode ser um clip, notificação, ou qualquer outro tipo.
 */
public class SenderConfirmReadClipMessage extends Message {

    private long comandoId;
    private long clipId;
    private long usuarioDestino;
    /**
     * Held by reference; encodeData puts this same Date object into the map.
     */
    private Date dataLeitura;
    private String origem;
    private long idOrigem;

    public SenderConfirmReadClipMessage() {
    }

    public SenderConfirmReadClipMessage(long comandoId, long clipid, long usuarioDestino,
            Date dataLeitura, String origem, long idOrigem) {
        this.comandoId = comandoId;
        this.clipId = clipid;
        this.usuarioDestino = usuarioDestino;
        this.dataLeitura = dataLeitura;
        this.origem = origem;
        this.idOrigem = idOrigem;
    }

    public long getComandoId() {
        return comandoId;
    }

    public long getClipId() {
        return clipId;
    }

    public long getUsuarioDestino() {
        return usuarioDestino;
    }

    public String getOrigem() {
        return origem;
    }

    public long getIdOrigem() {
        return idOrigem;
    }

    /**
     * Returns dataLeitura, the read date set by the constructor or decoded from TAG_DATA_LEITURA.
     */
    public Date getDataEntrega() {
        return dataLeitura;
    }

    @Override
    public MessageType getType() {
        return MessageType.SENDER_CONFIRM_READ_CLIP;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params) {
        params.put(MessageTag.TAG_COMANDO_ID, comandoId);
        params.put(MessageTag.TAG_CLIP_ID, clipId);
        params.put(MessageTag.TAG_USUARIO_DESTINO, usuarioDestino);
        params.put(MessageTag.TAG_ORIGEM, origem);
        params.put(MessageTag.TAG_ID_ORIGEM, idOrigem);
        params.put(MessageTag.TAG_DATA_LEITURA, dataLeitura);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params) {
        // comandoId, clipId, usuarioDestino and idOrigem are unboxed, so their tags must hold Long
        // values; dataLeitura and origem become null when missing.
        comandoId = (Long) params.get(MessageTag.TAG_COMANDO_ID);
        clipId = (Long) params.get(MessageTag.TAG_CLIP_ID);
        usuarioDestino = (Long) params.get(MessageTag.TAG_USUARIO_DESTINO);
        origem = (String) params.get(MessageTag.TAG_ORIGEM);
        idOrigem = (Long) params.get(MessageTag.TAG_ID_ORIGEM);
        dataLeitura = (Date) params.get(MessageTag.TAG_DATA_LEITURA);
    }

    @Override
    public String toString() {
        return "SenderConfirmReadClipMessage ["
                + " ComandoId=" + comandoId
                + " ClipId=" + clipId
                + " UsuarioDestino=" + usuarioDestino
                + " DataLeitura=" + dataLeitura
                + " Origem=" + origem
                + " IdOrigem=" + idOrigem
                + " ]";
    }
}
