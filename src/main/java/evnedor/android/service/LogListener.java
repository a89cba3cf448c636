package evnedor.android.service;

/**
 * Recebe as linhas de aviso e erro passadas ao Logger.
 */
public interface LogListener {

    void onError(String s, Throwable t);

    void onWarn(String s);
}
