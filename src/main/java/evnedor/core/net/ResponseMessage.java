/*
 * Base for reply messages: it holds an OperationResult and a text message, and its encodeData and
 * decodeData write and read them under TAG_RESULT and TAG_MESSAGE. Each response subclass here
 * calls these methods before handling its own tags.
 */
package evnedor.core.net;

import java.util.Map;

/**
 * Mensagem que precisa ser utilizada em toda mensagem de resposta.
 */
public abstract class ResponseMessage extends Message {

    private OperationResult result;
    private String message;

    public ResponseMessage() {
    }

    public ResponseMessage(OperationResult result, String message) {
        this.result = result;
        this.message = message;
    }

    public OperationResult getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params) {
        // The result crosses the map as its getValue() form and comes back through
        // OperationResult.get, which receives the value cast to Byte. result must not be null at
        // this point.
        params.put(MessageTag.TAG_RESULT, result.getValue());
        params.put(MessageTag.TAG_MESSAGE, message);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params) {
        result = OperationResult.get((Byte) params.get(MessageTag.TAG_RESULT));
        message = (String) params.get(MessageTag.TAG_MESSAGE);
    }
}
