/*
 * Notification modes keyed by ordinal; get returns null for any code other than 0, 1 or 2.
 */
package evnedor.core.enums;

public enum EDSNotificacao {
    NENHUMA,
    SOMENTE_NO_DIA,
    SEMPRE;

    public static EDSNotificacao get(int value) {
        for (EDSNotificacao notif : EDSNotificacao.values()) {
            if (notif.ordinal() == value) return notif;
        }
        return null;
    }
}
