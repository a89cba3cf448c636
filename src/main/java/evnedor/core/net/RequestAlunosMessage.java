/*
 * Request with no payload: encodeData writes nothing and decodeData reads nothing, so the
 * REQUEST_ALUNOS type alone carries the request.
 */
package evnedor.core.net;

import java.util.Map;

public class RequestAlunosMessage extends Message
{
    @Override
    public MessageType getType()
    {
        return MessageType.REQUEST_ALUNOS;
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params)
    {
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params)
    {
    }

    @Override
    public String toString()
    {
        return "RequestAlunosMessage []";
    }
}
