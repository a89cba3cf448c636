package evnedor.android.net;

import android.content.Context;

/**
 * Quem quer saber quando uma rede fica disponível (ver CompatibilityUtils.registerNetworkCallback).
 * O objeto de monitoramento registrado no sistema fica guardado em quem implementa, para ser
 * removido depois.
 */
public interface NetworkCallback {

    void onAvailable(Context context);

    void setNetworkMonitorObject(Object networkMonitorObject);

    Object getNetworkMonitorObject();
}
