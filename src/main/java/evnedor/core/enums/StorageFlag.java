/*
 * Feature flags with distinct powers of two as values, so any set of them packs into one int.
 */
package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

public enum StorageFlag implements IntEnumValue
{
    STORAGE(1),
    DOCUMENTS(2),
    YOUTUBE(4),
    PORTAL_WEB(8),
    ANDROID(16),
    IOS(32),
    VIMEO(64),
    DIALOG_FLOW(128),
    BIG_QUERY(256),
    INTEGRACAO_GOOGLE(512),
    GOOGLE_MEET(1024),
    DIALOG_FLOW_CHAT_BOT(2048),
    PROJETO_ADICIONAL(4096);


    private final int value;

    StorageFlag(int value)
    {
        this.value = value;
    }

    @Override
    public int getValue()
    {
        return value;
    }

    /**
     * True if this flag's bit is set: flags 5 matches STORAGE and YOUTUBE but not DOCUMENTS.
     */
    public boolean match(int flags)
    {
        return ((flags & value) != 0);
    }
}
