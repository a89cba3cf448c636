/*
 * Replies to SaidaAntecipadaMessage with the ResponseMessage result and text plus one long r,
 * written and read under TAG_R after the base fields.
 */
package evnedor.core.net;

import java.util.Map;

/**
 * Mensagem de resposta da {@link SaidaAntecipadaMessage}.
 */
@Deprecated
public class SaidaAntecipadaResponseMessage extends ResponseMessage {

    private long   r;

    public SaidaAntecipadaResponseMessage() {
        super();
    }

    public SaidaAntecipadaResponseMessage(OperationResult result, String message,
                                          long r) {
        super(result, message);
        this.r = r;
    }

    @Override
    public MessageType getType() {
        return MessageType.SAIDA_ANTECIPADA_RESPONSE;
    }

    public long getR() {
        return r;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params) {
        super.encodeData(params);
        params.put(MessageTag.TAG_R, r);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params) {
        super.decodeData(params);
        // Unboxing cast: TAG_R must be present as a Long, or decoding throws NullPointerException
        // or ClassCastException.
        r = (Long) params.get(MessageTag.TAG_R);
    }

    @Override
    public String toString() {
        return "SaidaAntecipadaResponseMessage [" +
               " R=" + r +
               " Result=" + getResult() +
               " Message=" + getMessage() +
               " ]";
    }
}
