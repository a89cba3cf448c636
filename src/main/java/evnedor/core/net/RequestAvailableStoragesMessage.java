/*
 * Deprecated request of type REQUEST_AVAILABLE_STORAGES, carrying an escola id and a phone app
 * version code. encodeData writes them under TAG_ESCOLA and TAG_PHONE_APP_VERSION_CODE, and
 * decodeData reads them back from those tags.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

@Deprecated
public class RequestAvailableStoragesMessage extends Message
{
    private long escola;
    private long phoneAppVersionCode;

    public RequestAvailableStoragesMessage()
    {
    }
    
    public RequestAvailableStoragesMessage(long escola, long phoneAppVersionCode)
    {
        this.escola = escola;
        this.phoneAppVersionCode = phoneAppVersionCode;
    }
    
    @Override
    public MessageType getType()
    {
        return MessageType.REQUEST_AVAILABLE_STORAGES;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params)
    {
        params.put(MessageTag.TAG_ESCOLA, escola);
        params.put(MessageTag.TAG_PHONE_APP_VERSION_CODE, phoneAppVersionCode);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params)
    {
        // Both values go through NumberUtils.toLong with 0L as its second argument instead of a
        // direct Long cast, so decoding never unboxes a map value itself.
        escola = NumberUtils.toLong(params.get(MessageTag.TAG_ESCOLA), 0L);
        phoneAppVersionCode = NumberUtils.toLong(params.get(MessageTag.TAG_PHONE_APP_VERSION_CODE), 0L);
    }
    
    public long getEscola()
    {
        return escola;
    }
    
    public long getPhoneAppVersionCode()
    {
        return phoneAppVersionCode;
    }

    @Override
    public String toString()
    {
        return "RequestAvailableStoragesMessage [ Escola=" + escola + " PhoneAppVersionCode=" + phoneAppVersionCode + " ]";
    }
}
