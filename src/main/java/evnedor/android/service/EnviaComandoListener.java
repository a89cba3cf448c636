package evnedor.android.service;

import android.content.Context;

/**
 * Resultado de um comando enviado em segundo plano por EvneDorClient. Os argumentos de falha
 * permitem ao listener reenviar o mesmo comando.
 */
interface EnviaComandoListener {

    /**
     * Chamado com o corpo lido da resposta, qualquer que seja o status HTTP.
     */
    void onEnviaComandoSuccess(Context context, int httpStatus, String response);

    void onEnviaComandoFailed(Context context, String cmd, boolean requerAutenticacao, String[] paramNames, Object[] paramValues, int tentativa);
}
