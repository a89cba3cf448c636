/*
 * Turns a received event clip into alarms and a calendar entry, and undoes them. set filters the
 * clip, then schedules one AlarmReceiver broadcast per reminder type through getPendingIntent and
 * inserts one calendar event, storing its id in the database. cancel finds those same
 * PendingIntents by rebuilding their intents and deletes the stored event. When a reminder fires,
 * execute reloads the clip and shows a notification. The database row linking a clip to its
 * calendar event keeps set from inserting twice and lets cancel find the event.
 */
package evnedor.android.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.commons.utils.DateUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.EventoLembreteTipo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Lembretes e eventos de agenda dos clips de evento recebidos: um alarme (AlarmReceiver) para cada
 * tipo de lembrete do clip e, com a permissão de agenda, um evento no calendário do aparelho.
 */
class SchedulerManager {

    private static final String TAG = "SchedulerManager";
    /**
     * AlarmReceiver sends any intent carrying this extra down the reminder path, so the key must
     * match its hasExtra check.
     */
    private static final String EXTRA_CLIP = "clip";
    /**
     * Janela usada quando o sistema não permite alarmes exatos.
     */
    private static final long JANELA_ALARME = 10 * 60000L;
    /**
     * Each calendar event spans a fixed hour, 3,600,000 ms after its start.
     */
    private static final long DURACAO_EVENTO = 60 * 60000L;

    /**
     * Só clips cabeçalho de evento, não excluídos e com o evento ainda por vir. Falhas são só
     * registradas, para não impedir a confirmação de entrega do clip.
     */
    void set(Context context, ClipRecebido clip) {
        try {
            // The event date must be strictly after now; a clip with no date, or dated now or
            // earlier, gets nothing.
            if (!clip.isCabecalhoEvento() || clip.getEventoData() == null || clip.getStatus() == ClipStatus.EXCLUIDO
                    || !clip.getEventoData().after(new Date())) {
                return;
            }
            setLembretes(context, clip);
            setEventoAgenda(context, clip);
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    void cancel(Context context, long clipId) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (EventoLembreteTipo tipo : EventoLembreteTipo.values()) {
                // FLAG_NO_CREATE returns null instead of creating an intent, so only the types
                // that were scheduled are cancelled; cancelling the PendingIntent too makes a
                // later lookup with this flag return null.
                PendingIntent pendingIntent = getPendingIntent(context, clipId, tipo, PendingIntent.FLAG_NO_CREATE);
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                    pendingIntent.cancel();
                }
            }
            DatabaseHandler db = DatabaseHandler.getInstance(context);
            long evento = db.getCalendarEvent(clipId);
            if (evento > 0) {
                if (hasPermissaoAgenda(context)) {
                    context.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, evento), null, null);
                }
                // The database link is removed even without calendar permission, so a later set
                // can insert a new event while the old entry stays in the calendar.
                db.deleteCalendarEvent(clipId);
            }
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    /**
     * Disparo de um lembrete: notifica o clip, se ele ainda existe e não foi excluído.
     */
    void execute(Context context, Bundle bundle) {
        long clipId = bundle.getLong(EXTRA_CLIP);
        ClipRecebido clip = DatabaseHandler.getInstance(context).getClipRecebido(clipId);
        // A reminder can fire after the clip was removed or marked excluded; then no notification
        // is shown.
        if (clip == null || clip.getStatus() == ClipStatus.EXCLUIDO) {
            return;
        }
        // The title falls back to the school name when the group name is blank; the text is the
        // short date, plus " - " and the message when there is one.
        String titulo = StringUtils.isNotBlank(clip.getGrupoNome()) ? clip.getGrupoNome() : clip.getEscolaNome();
        String texto = DateUtils.formatDateTimeShort(clip.getEventoData());
        if (StringUtils.isNotBlank(clip.getMensagem())) {
            texto += " - " + clip.getMensagem();
        }
        // A mesma tag por clip: um lembrete novo substitui o anterior do mesmo evento.
        EvneDorClient.getInstance().showNotification(context, "lembrete_" + clipId, titulo, texto, clipId, clip.getGrupo(), clip.getGrupoTipo(), clip.getEventoData(), 0L);
    }

    private void setLembretes(Context context, ClipRecebido clip) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar cEvento = Calendar.getInstance();
        cEvento.setTime(clip.getEventoData());
        // Sem horários informados valem os mesmos padrões de ReceiverPostClipMessage (7h e 10h).
        Date horSemana = clip.getLembreteHorSemana() != null ? clip.getLembreteHorSemana() : DateUtils.getTime(7, 0, 0);
        Date horFim = clip.getLembreteHorFim() != null ? clip.getLembreteHorFim() : DateUtils.getTime(10, 0, 0);
        long agora = System.currentTimeMillis();
        for (EventoLembreteTipo tipo : EventoLembreteTipo.getList(clip.getLembretes())) {
            Calendar quando = tipo.getDataLembrete(cEvento, horSemana, horFim);
            // Reminders with no time, or a time not after now, are skipped, so rescheduling at
            // boot never sets a past reminder.
            if (quando == null || quando.getTimeInMillis() <= agora) {
                continue;
            }
            PendingIntent pendingIntent = getPendingIntent(context, clip.getId(), tipo, PendingIntent.FLAG_UPDATE_CURRENT);
            // Before Android 12 no check is needed; from then on, without exact-alarm permission,
            // the alarm may fire anywhere in the 10 minute window that starts at the reminder
            // time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, quando.getTimeInMillis(), JANELA_ALARME, pendingIntent);
            }
            Timber.tag(TAG).d("Lembrete %s do clip %d em %s", tipo, clip.getId(), quando.getTime());
        }
    }

    /**
     * O dado (lembrete:clip/tipo) distingue o PendingIntent de cada lembrete, e dos alarmes sem dado
     * de EvneDorUtils.setCheckStartAlarm.
     */
    private PendingIntent getPendingIntent(Context context, long clipId, EventoLembreteTipo tipo, int flags) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The request code is 0 for all and extras do not count when PendingIntents are matched,
        // so this URI tells the reminders apart: clip 42 gets "lembrete:42/" plus each tipo's
        // value.
        intent.setData(Uri.parse("lembrete:" + clipId + "/" + tipo.getValue()));
        intent.putExtra(EXTRA_CLIP, clipId);
        // With FLAG_UPDATE_CURRENT from setLembretes, an existing PendingIntent with the same URI
        // is reused, so rescheduling replaces an alarm instead of adding one.
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private void setEventoAgenda(Context context, ClipRecebido clip) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // A clip already linked to an event is skipped, so calling set again, as on boot, adds no
        // second entry.
        if (!hasPermissaoAgenda(context) || db.existsCalendarEvent(clip.getId())) {
            return;
        }
        long calendario = getCalendario(context);
        if (calendario <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendario);
        values.put(CalendarContract.Events.TITLE, clip.getGrupoNome());
        values.put(CalendarContract.Events.DESCRIPTION, clip.getMensagem());
        values.put(CalendarContract.Events.EVENT_LOCATION, clip.getEventoLocAddress());
        values.put(CalendarContract.Events.DTSTART, clip.getEventoData().getTime());
        values.put(CalendarContract.Events.DTEND, clip.getEventoData().getTime() + DURACAO_EVENTO);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        // The event id is parsed from the returned URI and stored so that cancel can delete it
        // later; a null URI stores nothing.
        if (uri != null) {
            db.insertCalendarEvent(clip.getId(), ContentUris.parseId(uri));
        }
    }

    /**
     * Primeiro calendário visível em que se pode gravar, dando preferência ao principal. 0 se não
     * houver nenhum.
     */
    private long getCalendario(Context context) {
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + " = ? and " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{"1", String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars.IS_PRIMARY + " desc")) {
            // A null cursor or no matching row falls through to 0, which setEventoAgenda treats as
            // no calendar.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return 0;
    }

    private boolean hasPermissaoAgenda(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }
}
