/*
 * Requests an access token for one storage, identified by a single long id that encodeData writes
 * under TAG_STORAGE and decodeData reads back.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

/**
 * Mensagem para requisitar a criação de um token de acesso para o Google Drive.
 */
@Deprecated
public class RequestGoogleAccessTokenMessage extends Message {

    private long storage;

    public RequestGoogleAccessTokenMessage() {
        super();
    }

    public RequestGoogleAccessTokenMessage(long storage) {
        super();
        this.storage = storage;
    }

    @Override
    public MessageType getType() {
        return MessageType.REQUEST_GOOGLE_ACCESS_TOKEN;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params) {
        params.put(MessageTag.TAG_STORAGE, storage);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params) {
        // The id goes through NumberUtils.toLong with 1L as its default argument rather than
        // through a cast, so a map lacking TAG_STORAGE is not unboxed directly.
        storage = NumberUtils.toLong(params.get(MessageTag.TAG_STORAGE), 1L);
    }

    public long getStorage() {
        return storage;
    }

    @Override
    public String toString() {
        return "RequestGoogleAccessTokenMessage [" +
               " Storage="+storage +
               " ]";
    }
}
