/*
 * Answers RequestGoogleAccessTokenMessage with the ResponseMessage result and text, the storage
 * id, an access token and the token's lifetime in seconds. encodeData adds these three values
 * after the base fields, and decodeData reads them back. The storage id travels under the same
 * TAG_STORAGE tag the request uses.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

/**
 * Mensagem de resposta a um requisição de atualização do token de acesso para o
 * Google Drive.
 */
@Deprecated
public class RequestGoogleAccessTokenResponseMessage extends ResponseMessage {

    private long   storage;
    private String accessToken;
    private long   expiresInSeconds;

    public RequestGoogleAccessTokenResponseMessage() {
        super();
    }

    public RequestGoogleAccessTokenResponseMessage(OperationResult result,
                                                   String message,
                                                   long storage,
                                                   String accessToken,
                                                   long expiresInSeconds) {
        super(result, message);
        this.storage = storage;
        this.accessToken = accessToken;
        this.expiresInSeconds = expiresInSeconds;
    }

    @Override
    public MessageType getType() {
        return MessageType.REQUEST_GOOGLE_ACCESS_TOKEN_RESPONSE;
    }

    public long getStorage() {
        return storage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresInSeconds() {
        return expiresInSeconds;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params) {

        // Base fields go in first, so a null result fails inside super.encodeData before any token
        // is placed in the map.
        super.encodeData(params);
        params.put(MessageTag.TAG_GOOGLE_ACCESS_TOKEN, accessToken);
        params.put(MessageTag.TAG_GOOGLE_ACCESS_TOKEN_EXPIRES, expiresInSeconds);
        params.put(MessageTag.TAG_STORAGE, storage);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params) {

        super.decodeData(params);
        accessToken = (String) params.get(MessageTag.TAG_GOOGLE_ACCESS_TOKEN);
        // This is a cast with unboxing into a primitive long, so TAG_GOOGLE_ACCESS_TOKEN_EXPIRES
        // must hold a Long. A missing value throws NullPointerException, and an Integer throws
        // ClassCastException.
        expiresInSeconds = (Long) params.get(MessageTag.TAG_GOOGLE_ACCESS_TOKEN_EXPIRES);
        // Unlike the expiry, the storage id is converted by NumberUtils.toLong with 1L as the
        // default argument, which matches how RequestGoogleAccessTokenMessage reads the same tag.
        storage = NumberUtils.toLong(params.get(MessageTag.TAG_STORAGE), 1L);
    }

    @Override
    public String toString() {
        // O token não é exposto para não vazar em logs
        return "UpdateGoogleAccessToken [" +
               " Result=" + getResult() +
               " Message=" + getMessage() +
               " Storage="+storage +
               " AccessToken=" + (accessToken != null ? "***" : null) +
               " ExpiresInSeconds=" + expiresInSeconds +
               " ]";
    }
}
