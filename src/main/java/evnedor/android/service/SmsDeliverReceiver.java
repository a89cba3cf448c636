package evnedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import evnedor.android.core.Constants;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.ConfirmPhoneNumber;
import evnedor.android.data.DatabaseHandler;

/**
 * SMS entregue ao app padrão de SMS (SMS_DELIVER), no modo servidor de SMS. Um texto com o token de
 * verificação (CHECK_PHONE_TOKEN_HEADER) vai, com o remetente, para as filas de confirmação das três
 * versões, e as DatabaseThreads são acordadas para enviá-lo.
 */
public class SmsDeliverReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsDeliverReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] partes = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (partes == null || partes.length == 0) {
            return;
        }
        // Um SMS longo chega em partes, na ordem.
        StringBuilder texto = new StringBuilder();
        for (SmsMessage parte : partes) {
            texto.append(parte.getMessageBody());
        }
        int inicio = texto.indexOf(Constants.CHECK_PHONE_TOKEN_HEADER);
        if (inicio < 0) {
            return;
        }
        String remetente = partes[0].getOriginatingAddress();
        String token = texto.substring(inicio + Constants.CHECK_PHONE_TOKEN_HEADER.length()).trim();
        DatabaseHandler.getInstance(context).insertConfirmPhoneNumber(new ConfirmPhoneNumber(remetente, token));
        Logger.warn(TAG, "Token recebido de " + remetente);
        EvneDorUtils.broadcastWakeUpDatabaseThread(context);
    }
}
