package evnedor.android.service;

import timber.log.Timber;

/**
 * Log pelo Timber que também repassa avisos e erros ao LogListener registrado (a página de log do
 * SmsServerActivity).
 */
public class Logger {

    private static volatile LogListener logListener;

    private Logger() {
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void warn(String tag, String msg) {
        Timber.tag(tag).w(msg);
        LogListener listener = logListener;
        if (listener != null) {
            listener.onWarn(msg);
        }
    }

    public static void error(String tag, String msg, Throwable t) {
        Timber.tag(tag).e(t, msg);
        LogListener listener = logListener;
        if (listener != null) {
            listener.onError(msg, t);
        }
    }
}
