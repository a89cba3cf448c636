/*
 * Announces a like count for a content item, named by an origin label and its id and tied to a
 * command id. encodeData writes the four fields under their tags, and decodeData casts them back.
 */
package evnedor.core.net;

import java.util.Map;

/**
 * Mensagem enviada para informar a atualização na quantidade de curtidas de um conteúdo.
 */
public class SenderLikesChangeMessage extends Message {

    private long comandoId;
    private String origem;
    private long idOrigem;
    private int curtidas;

    public SenderLikesChangeMessage() {
    }

    public SenderLikesChangeMessage(long comandoId, String origem, long idOrigem, int curtidas) {
        this.comandoId = comandoId;
        this.origem = origem;
        this.idOrigem = idOrigem;
        this.curtidas = curtidas;
    }

    public long getComandoId() {
        return comandoId;
    }

    public String getOrigem() {
        return origem;
    }

    public long getIdOrigem() {
        return idOrigem;
    }

    public int getCurtidas() {
        return curtidas;
    }

    @Override
    public MessageType getType() {
        return MessageType.SENDER_LIKES_CHANGE;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params) {
        params.put(MessageTag.TAG_COMANDO_ID, comandoId);
        params.put(MessageTag.TAG_ORIGEM, origem);
        params.put(MessageTag.TAG_ID_ORIGEM, idOrigem);
        // The int count is autoboxed to Integer, the type that decodeData's cast expects.
        params.put(MessageTag.TAG_CURTIDAS, curtidas);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params) {
        comandoId = (Long) params.get(MessageTag.TAG_COMANDO_ID);
        origem = (String) params.get(MessageTag.TAG_ORIGEM);
        idOrigem = (Long) params.get(MessageTag.TAG_ID_ORIGEM);
        // Unboxing casts mean TAG_COMANDO_ID and TAG_ID_ORIGEM must hold Long values and
        // TAG_CURTIDAS an Integer; only origem may be absent, in which case it becomes null.
        curtidas = (Integer) params.get(MessageTag.TAG_CURTIDAS);
    }

    @Override
    public String toString() {
        return "SenderLikesChangeMessage ["
                + " ComandoId=" + comandoId
                + " Curtidas=" + curtidas
                + " Origem=" + origem
                + " IdOrigem=" + idOrigem
                + " ]";
    }
}
