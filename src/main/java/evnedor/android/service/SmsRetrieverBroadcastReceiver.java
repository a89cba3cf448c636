package evnedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import evnedor.android.core.Constants;
import evnedor.android.core.EvneDorUtils;
import evnedor.core.net.OperationResult;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import timber.log.Timber;

/**
 * Recebe o SMS entregue pelo SmsRetriever. Se for o SMS de confirmação, repassa o código à
 * VerificaNumeroActivity como o passo 2 de CHECK_PHONE_NUMBER, que preenche e valida o código.
 */
public class SmsRetrieverBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsRetrieverReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        // A mensagem só vem quando o status (EXTRA_STATUS) é sucesso; no tempo esgotado não há
        // mensagem.
        String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (message == null) {
            Timber.tag(TAG).w("SMS não recuperado");
            return;
        }
        int inicio = message.indexOf(Constants.CHECK_PHONE_CODIGO_HEADER);
        if (inicio < 0) {
            return;
        }
        // O código vai do fim do cabeçalho até o primeiro espaço ou quebra de linha; depois dele
        // vem o hash do app exigido pelo SmsRetriever.
        String codigo = message.substring(inicio + Constants.CHECK_PHONE_CODIGO_HEADER.length()).trim().split("\\s+")[0];
        Intent localIntent = new Intent(EvneDorUtils.getBroadcastCheckPhoneNumber(context));
        localIntent.putExtra("step", Constants.CHECK_PHONE_NUMBER_STEP_SMS_RECEIVED);
        localIntent.putExtra("result", OperationResult.SUCCESS.getValue());
        localIntent.putExtra("message", codigo);
        context.sendBroadcast(localIntent);
    }
}
