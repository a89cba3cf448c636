/*
 * Deprecated reply carrying a ResponseMessage result and text plus one record id. encodeData and
 * decodeData let the parent handle its own tags first, then write or read TAG_REGISTRO_ID.
 */
package evnedor.core.net;

import java.util.Map;

@Deprecated
public class RegistroFrequenciaResponseMessage extends ResponseMessage
{
    private long id;

    public RegistroFrequenciaResponseMessage()
    {
    }

    public RegistroFrequenciaResponseMessage(OperationResult result, String message, long id)
    {
        super(result, message);
        this.id = id;
    }
    
    /**
     * Leaves id at 0.
     */
    public RegistroFrequenciaResponseMessage(OperationResult result, String message)
    {
        super(result, message);
    }

    @Override
    public MessageType getType()
    {
        return MessageType.REGISTRO_FREQUENCIA_MESSAGE_RESPONSE;
    }

    public long getId()
    {
        return this.id;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params)
    {
        super.encodeData(params);
        params.put(MessageTag.TAG_REGISTRO_ID, this.id);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params)
    {
        super.decodeData(params);
        // Unboxed from Long, so decoding a reply without TAG_REGISTRO_ID throws
        // NullPointerException.
        this.id = (Long) params.get(MessageTag.TAG_REGISTRO_ID);
    }

    @Override
    public String toString()
    {
        return "RegistroAlunoResponseMessage [ Result=" + getResult() + " Message=" + getMessage() + " ID=" + this.id + " ]";
    }
}
