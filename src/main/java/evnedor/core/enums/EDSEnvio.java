/*
 * Sending modes stored by ordinal, each with a fixed automatic flag. AUTOMATICO and
 * AUTOMATICO_MODERADO report true, and DESATIVADO and MANUAL report false. get returns null for
 * unknown codes.
 */
package evnedor.core.enums;

public enum EDSEnvio {
    DESATIVADO(false),
    AUTOMATICO(true),
    MANUAL(false),
    AUTOMATICO_MODERADO(true);

    private final boolean automatico;

    EDSEnvio(boolean automatico) {
        this.automatico = automatico;
    }

    public static EDSEnvio get(int value) {
        for (EDSEnvio envio : values()) {
            if (value == envio.ordinal()) return envio;
        }
        return null;
    }

    public boolean isAutomatico() {
        return automatico;
    }
}
