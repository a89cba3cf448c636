/*
 * Runs Robolectric tests of how the Android app handles clips pushed by a test backend, both over
 * the logged-in message service and through the Firebase messaging service. The base class
 * supplies `app`, `backend` and the helpers `cadastra`, `iniciaServico`, `inicia` and `espera`.
 * Each test drives a backend message, then checks what the app left behind: the local database,
 * scheduled alarms, calendar provider writes, notifications, scripts evaluated in the `WebView`,
 * and commands the backend received back. Delivery is asynchronous, so the private helpers poll
 * with deadlines instead of asserting at once. Tests that send through the socket must call
 * `logado` first, because it sets `usuario`.
 */
package evnedor.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebView;

import evnedor.android.AppTestBase;
import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.activities.MainActivity;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.ConfirmCommandExecuted;
import evnedor.core.net.MessageType;
import evnedor.core.net.ReceiverPostClipMessage;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecebeClipTest extends AppTestBase {

	/**
	 * Id returned by `cadastra` inside `logado`. It is only set after `logado` runs, and the
	 * socket tests pass it to every backend send.
	 */
	private long usuario;

	/**
	 * Registers a phone user, then starts the message service and `MainActivity`. It waits up to
	 * 30 s until both the service and the backend report the login. It returns the activity's
	 * `WebView`, where tests load pages and watch evaluated scripts.
	 */
	private WebView logado() throws Exception {
		usuario = cadastra("+5511990000001", UsuarioTipo.PHONE);
		MessageService service = iniciaServico();
		MainActivity main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		espera("login", 30000, () -> service.isLogged() && backend.isLogado(usuario));
		return main.findViewById(R.id.webView);
	}

	/** Espera a confirmação (CONFIRM_COMMAND_EXECUTED) do comando e a devolve. */
	private ConfirmCommandExecuted confirmacao(long comando) throws Exception {
		// One-element array used as a mutable holder, because the polling lambda can only capture
		// effectively final locals.
		ConfirmCommandExecuted[] r = new ConfirmCommandExecuted[1];
		espera("confirmação do comando " + comando, 20000, () -> {
			// Each poll rescans every confirmation received so far. A later match overwrites an
			// earlier one, so the last confirmation for this command id is returned.
			for (ConfirmCommandExecuted c : backend.<ConfirmCommandExecuted>getMensagensRecebidas(MessageType.CONFIRM_COMMAND_EXECUTED))
				if (c.getIdComando() == comando)
					r[0] = c;
			return r[0] != null;
		});
		return r[0];
	}

	private void esperaEntregue(long clip, long envio) throws Exception {
		// Both the `clip` and the `envio` fields must match. A command for the same clip with
		// another envio keeps the wait going until the 20 s deadline fails it.
		espera("set_entregue", 20000, () -> backend.getComandosRecebidos("set_entregue").stream()
				.anyMatch(c -> c.get("clip").getAsLong() == clip && c.get("envio").getAsLong() == envio));
	}

	/** Roda o looper principal tarefa a tarefa até a página receber o script; devolve os scripts avaliados. */
	private List<String> scriptsAte(WebView web, String script) throws Exception {
		// Tasks run one at a time so that every intermediate script is seen. `looper.idle()` would
		// run them all and leave only the last evaluated script visible.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Wall-clock deadline of 20 s. The assertion inside the loop fails with the scripts
		// captured so far, which shows how far the page got.
		long fim = System.currentTimeMillis() + 20000;
		List<String> scripts = new ArrayList<>();
		// Baseline taken before looping, so a script evaluated before this call is not counted as
		// new.
		String ultimo = shadowOf(web).getLastEvaluatedJavascript();
		while (!scripts.contains(script)) {
			assertTrue("Esperando: " + script + ", avaliados: " + scripts, System.currentTimeMillis() < fim);
			// An idle looper means the work is still on background threads, so it sleeps 20 ms and
			// checks again.
			if (looper.isIdle())
				Thread.sleep(20);
			else
				looper.runOneTask();
			String js = shadowOf(web).getLastEvaluatedJavascript();
			// Only changes are appended, so the list keeps evaluation order. The first test
			// expects `[updateChat();, updateCount();]`.
			if (js != ultimo)
				scripts.add(ultimo = js);
		}
		return scripts;
	}

	/** Os lembretes agendados do clip, como "dia-da-semana HH:mm dias-antes-do-evento". */
	private List<String> lembretes(long clipId, Calendar evento) {
		List<String> r = new ArrayList<>();
		// Keeps only alarms whose saved intent carries this clip id in the `clip` extra. Alarms
		// without the extra read as 0.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getLongExtra("clip", 0) == clipId)
				r.add(String.format(Locale.ROOT, "%1$ta %1$tH:%1$tM %2$d", a.getTriggerAtMs(), (evento.getTimeInMillis() - a.getTriggerAtMs()) / 86400000));
		// Natural string order makes the result independent of scheduling order. For example, "Mon
		// …" sorts before "Sun …".
		r.sort(null);
		return r;
	}

	/**
	 * Moves ahead `dias` days, then, if `diaDaSemana` is not 0, day by day until that `Calendar`
	 * weekday (1..7). The time is fixed at 15:00:00.000. `evento(8, MONDAY)` lands 8 to 14 days
	 * ahead, so the reminder a week before is still in the future.
	 */
	private static Calendar evento(int dias, int diaDaSemana) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dias);
		while (diaDaSemana != 0 && c.get(Calendar.DAY_OF_WEEK) != diaDaSemana)
			c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 15);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void clipPeloSocketEMudancas() throws Exception {
		WebView web = logado();
		// The chat page for group 5 is loaded before sending, so the service has a page to notify
		// when the clip arrives.
		web.loadUrl(backend.getBaseUrl() + "mobile/chat.xhtml?grupo=5");
		ReceiverPostClipMessage msg = backend.enviaClip(usuario, ClipType.TEXTO, "Bom dia", 5, GrupoTipo.MENSAGENS, "Turma A", null, false);
		// The loop stops at `updateCount();`, so this checks both which scripts ran and their
		// order.
		assertEquals("[updateChat();, updateCount();]", scriptsAte(web, "updateCount();").toString());

		ConfirmCommandExecuted conf = confirmacao(msg.getComandoId());
		ClipRecebido clip = DatabaseHandler.getInstance(app).getClipRecebido(msg.getClipId());
		assertEquals("Bom dia", clip.getMensagem());
		// The delivery date stored locally must equal the execution date the app reported in its
		// confirmation.
		assertEquals(clip.getDataEntrega(), conf.getDataExecução());
		esperaEntregue(msg.getClipId(), msg.getEnvioId());
		// A MENSAGENS clip without an event date schedules no reminders. The current time is
		// passed only to satisfy the formatter.
		assertTrue(lembretes(msg.getClipId(), Calendar.getInstance()).isEmpty());

		// Resposta (change 12) atualiza o chat do grupo, visto (change 11) a agenda; curtidas e leitura só são confirmadas
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		confirmacao(backend.enviaResposta(usuario, 9, 3, "Sim", "app", 9, 5).getComandoId());
		// Runs every pending task, so only the last evaluated script remains to assert on.
		looper.idle();
		assertEquals("updateChat();", shadowOf(web).getLastEvaluatedJavascript());
		web.loadUrl(backend.getBaseUrl() + "mobile/feed.xhtml?dest=agenda");
		confirmacao(backend.enviaVisto(usuario, "app", 9, true).getComandoId());
		looper.idle();
		assertEquals("updateFeed();", shadowOf(web).getLastEvaluatedJavascript());
		web.loadUrl(backend.getBaseUrl() + "mobile/chat.xhtml?grupo=9");
		confirmacao(backend.enviaCurtidas(usuario, "app", 9, 3).getComandoId());
		confirmacao(backend.enviaLeitura(usuario, msg.getClipId(), 3, "app", 9).getComandoId());
		looper.idle();
		// Still the script from the visto step: neither curtidas nor leitura evaluated anything
		// new, even with the group 9 chat page loaded.
		assertEquals("updateFeed();", shadowOf(web).getLastEvaluatedJavascript());
	}

	@Test
	public void lembretesAgendaEExclusao() throws Exception {
		// Calendar permissions are granted here so that the app writes the event to the calendar
		// provider. The firebase test omits them and gets no event.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// Fake answer to the calendars query: it always has a first row, and every long column
		// reads 3, so the app finds a calendar to insert into.
		shadowOf(app.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public long getLong(int coluna) { return 3; }
			@Override public void close() {}
		});
		logado();
		Calendar evento = evento(8, Calendar.MONDAY);
		ReceiverPostClipMessage msg = backend.enviaClip(usuario, ClipType.TEXTO, "Festa junina", 7, GrupoTipo.EVENTOS, "Eventos", evento.getTime(), false);
		confirmacao(msg.getComandoId());

		// Uma semana antes e no dia (dias de semana) às 7h, na véspera (domingo) às 10h, uma hora antes
		assertEquals("[Mon 07:00 0, Mon 07:00 7, Mon 14:00 0, Sun 10:00 1]", lembretes(msg.getClipId(), evento).toString());
		long eventoAgenda = DatabaseHandler.getInstance(app).getCalendarEvent(msg.getClipId());
		assertTrue(eventoAgenda > 0);
		// The first insert recorded by the content resolver is the calendar event, and its start
		// must equal the clip's event time.
		assertEquals(evento.getTimeInMillis(), (long) shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsLong(CalendarContract.Events.DTSTART));

		// O alarme dispara: a notificação do lembrete abre a MainActivity
		ShadowAlarmManager alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Fires the first scheduled alarm that carries a `clip` extra, which is one of this clip's
		// reminders.
		alarmes.fireAlarm(alarmes.getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getSavedIntent().hasExtra("clip")).findFirst().get());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reminder notifications are posted under tag `lembrete_<clipId>` with id 0.
		espera("notificação do lembrete", 10000, () -> shadowOf(nm).getNotification("lembrete_" + msg.getClipId(), 0) != null);
		Notification n = shadowOf(nm).getNotification("lembrete_" + msg.getClipId(), 0);
		assertEquals("Eventos", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// A exclusão cancela alarmes e evento e é confirmada
		confirmacao(backend.excluiClip(usuario, msg.getClipId(), msg.getEnvioId()).getComandoId());
		// Deletion keeps the row with status EXCLUIDO rather than removing it. The stored calendar
		// event id then reads 0, and the provider receives a delete for `events/<id>`.
		assertEquals(ClipStatus.EXCLUIDO, DatabaseHandler.getInstance(app).getClipRecebido(msg.getClipId()).getStatus());
		assertTrue(lembretes(msg.getClipId(), evento).isEmpty());
		assertEquals(0, DatabaseHandler.getInstance(app).getCalendarEvent(msg.getClipId()));
		assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().toString().contains("events/" + eventoAgenda));
	}

	/**
	 * Builds the data map of a Firebase message. `envio.id` is always `clipId + 1`, which is why
	 * clip 901 is awaited with envio 902. Group type and status travel as enum ordinals in
	 * strings. `cmd` may be null for plain notification messages.
	 */
	private static Map<String, String> dados(String cmd, long clipId, GrupoTipo grupoTipo) {
		Map<String, String> d = new HashMap<>();
		d.put("cmd", cmd);
		d.put("clip.id", String.valueOf(clipId));
		d.put("envio.id", String.valueOf(clipId + 1));
		d.put("grupo.id", "7");
		d.put("grupo.tipo", String.valueOf(grupoTipo.ordinal()));
		d.put("grupo.nome", "Turma A");
		d.put("clip.status", String.valueOf(ClipStatus.POSTADO.ordinal()));
		d.put("clip.mensagem", "Oi");
		d.put("clip.data", String.valueOf(System.currentTimeMillis()));
		d.put("responsavel.id", "11");
		return d;
	}

	@Test
	public void firebase() throws Exception {
		cadastra("+5511990000002", UsuarioTipo.PHONE);
		// The service is created directly by Robolectric, with no socket login. Only the
		// registration from `cadastra` is in place.
		EvneDorFirebaseMessagingService fcm = Robolectric.buildService(EvneDorFirebaseMessagingService.class).create().get();
		DatabaseHandler db = DatabaseHandler.getInstance(app);

		// CLIP_RECEIVED: guarda, agenda só os lembretes ainda por vir (sem permissão, nenhum evento na agenda),
		// avisa a página e confirma a entrega; CLIP_DELETED exclui e cancela
		Map<String, String> d = dados("CLIP_RECEIVED", 901, GrupoTipo.EVENTOS);
		// Weekday 0 skips the weekday search, so the event is exactly three days ahead at 15:00.
		Calendar evento = evento(3, 0);
		d.put("clip.cabecalho_evento", "true");
		d.put("evento.data", String.valueOf(evento.getTimeInMillis()));
		d.put("clip.lembretes", "9");
		fcm.onMessageReceived(new RemoteMessage(d, null, null, null));
		assertEquals("Oi", db.getClipRecebido(901).getMensagem());
		assertEquals(1, lembretes(901, evento).size());
		assertEquals(0, db.getCalendarEvent(901));
		// The page is told through a broadcast whose action ends in `.CLIP_STATE_CHANGE`, carrying
		// the clip id and change code 2.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith(".CLIP_STATE_CHANGE")
				&& i.getLongExtra("id", 0) == 901 && i.getIntExtra("change", 0) == 2));
		esperaEntregue(901, 902);
		fcm.onMessageReceived(new RemoteMessage(dados("CLIP_DELETED", 901, GrupoTipo.EVENTOS), null, null, null));
		assertEquals(ClipStatus.EXCLUIDO, db.getClipRecebido(901).getStatus());
		assertTrue(lembretes(901, evento).isEmpty());

		// Notificação: abre a MainActivity com o clip, ou, num grupo de EVENTOS, o feed do evento; sem tag não aparece
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag given here becomes the notification tag used in the lookups below, and the last
		// argument becomes the notification text.
		fcm.onMessageReceived(new RemoteMessage(dados(null, 903, GrupoTipo.MENSAGENS), "clip_903", "Turma A", "Nova mensagem"));
		Notification n = shadowOf(nm).getNotification("clip_903", 0);
		assertEquals("Nova mensagem", n.extras.getString(Notification.EXTRA_TEXT));
		Intent abre = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
		assertEquals(903, abre.getLongExtra("clip", 0));
		fcm.onMessageReceived(new RemoteMessage(dados(null, 904, GrupoTipo.EVENTOS), "evento_7", "Eventos", "Festa"));
		abre = shadowOf(shadowOf(nm).getNotification("evento_7", 0).contentIntent).getSavedIntent();
		// The service is started before the activity, which is opened with the notification's
		// saved intent. The loaded URL must carry the URL-encoded feed path, built from group id 7
		// and `responsavel.id` 11 from `dados`.
		iniciaServico();
		MainActivity main = inicia(MainActivity.class, abre);
		assertTrue(shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl()
				.contains("&redirect=" + URLEncoder.encode("mobile/feed.xhtml?dest=EVENTOS&evento=7&responsavel=11&gotoresponsavel=1", "UTF-8")));
		// With a null tag no notification is posted, so the total count must not change.
		int notificacoes = shadowOf(nm).getAllNotifications().size();
		fcm.onMessageReceived(new RemoteMessage(dados(null, 905, GrupoTipo.MENSAGENS), null, "Turma A", "Nova mensagem"));
		assertEquals(notificacoes, shadowOf(nm).getAllNotifications().size());
		// texto longo: a notificação expandida mostra tudo
		String longo = "Reunião de pais e mestres na quinta-feira, às 19h, no auditório da escola";
		fcm.onMessageReceived(new RemoteMessage(dados(null, 906, GrupoTipo.MENSAGENS), "clip_906", "Turma A", longo));
		// The expanded style keeps the full text in `EXTRA_BIG_TEXT`, whatever the collapsed line
		// shows.
		assertEquals(longo, String.valueOf(shadowOf(nm).getNotification("clip_906", 0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));

		// A new token must reach the backend as a `token_refresh` command whose `firebase_token`
		// field holds it.
		fcm.onNewToken("token-novo");
		espera("token_refresh", 20000, () -> backend.getComandosRecebidos("token_refresh").stream()
				.anyMatch(c -> c.get("firebase_token").getAsString().equals("token-novo")));
	}

	@Test
	public void naoGuardaComAppPaiInstalado() throws Exception {
		cadastra("+5511990000002", UsuarioTipo.PHONE);
		PackageInfo pai = new PackageInfo();
		// Installs a package named after the base of `BuildConfig.APP_SKIN`. With it present, a
		// CLIP_RECEIVED message must leave no stored clip.
		pai.packageName = BuildConfig.APP_SKIN.getBase().getPackageName();
		shadowOf(app.getPackageManager()).installPackage(pai);
		Robolectric.buildService(EvneDorFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage(dados("CLIP_RECEIVED", 906, GrupoTipo.MENSAGENS), null, null, null));
		assertNull(DatabaseHandler.getInstance(app).getClipRecebido(906));
	}
}
