/*
 * Deprecated request of type REQUEST_AVAILABLE_COUNTRIES, carrying an appEscola id, a locale
 * string and a Skin. encodeData and decodeData map these three fields to TAG_APP_ESCOLA,
 * TAG_LOCALE and TAG_SKIN. isLoginRequired answers false for this message.
 */
package evnedor.core.net;

import evnedor.commons.core.enums.Skin;
import evnedor.commons.utils.NumberUtils;

import java.util.Map;

@Deprecated
public class RequestAvailableCountriesMessage extends Message
{
    private long appEscola;
    private String locale;
    private Skin skin;
    
    public RequestAvailableCountriesMessage()
    {
    }
    
    public RequestAvailableCountriesMessage(long appEscola, String locale, Skin skin)
    {
        this.appEscola = appEscola;
        this.locale = locale;
        this.skin = skin;
    }
    
    @Override
    public MessageType getType()
    {
        return MessageType.REQUEST_AVAILABLE_COUNTRIES;
    }
    
    public long getAppEscola()
    {
        return this.appEscola;
    }
    
    public String getLocale()
    {
        return this.locale;
    }
    
    public Skin getSkin()
    {
        return this.skin;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params)
    {
        params.put(MessageTag.TAG_APP_ESCOLA, this.appEscola);
        params.put(MessageTag.TAG_LOCALE, this.locale);
        params.put(MessageTag.TAG_SKIN, this.skin);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params)
    {
        // Converted through NumberUtils.toLong instead of a direct Long cast, so no unboxing
        // happens here.
        this.appEscola = NumberUtils.toLong(params.get(MessageTag.TAG_APP_ESCOLA));
        this.locale = (String) params.get(MessageTag.TAG_LOCALE);
        // Expects an Integer under TAG_SKIN, which Skin.get maps back to the enum; any other
        // stored type fails the cast.
        this.skin = Skin.get((Integer) params.get(MessageTag.TAG_SKIN));
    }

    @Override
    public String toString()
    {
        return "RequestAvailableCountriesMessage [ "
                + "AppEscola=" + this.appEscola 
                + " Locale=" + this.locale
                + " Skin=" + this.skin
                + "]";
    }
    
    /**
     * Answers false for every instance, which marks this request as not needing a login.
     */
    @Override
    public boolean isLoginRequired()
    {
        return false;
    }
}
