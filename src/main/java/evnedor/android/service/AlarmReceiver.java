package evnedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Alarmes do app: o lembrete de um clip (extra "clip", agendado por SchedulerManager) vira
 * notificação; o alarme sem clip (EvneDorUtils.setCheckStartAlarm) verifica se o MessageService
 * está rodando. Na inicialização do aparelho os lembretes, perdidos pelo AlarmManager, são
 * agendados de novo.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                SchedulerManager schedulerManager = new SchedulerManager();
                for (ClipRecebido clip : DatabaseHandler.getInstance(context).listClipsParaLembrete()) {
                    schedulerManager.set(context, clip);
                }
            } else if (intent.hasExtra("clip")) {
                EvneDorClient.getInstance().doNotificationReceive(context, intent.getExtras());
            } else {
                MessageService.checkStartService(context);
            }
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
}
