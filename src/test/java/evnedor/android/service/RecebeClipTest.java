package evnedor.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.CalendarContract;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import evnedor.android.AppTestBase;
import evnedor.android.R;
import evnedor.android.activities.MainActivity;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.ConfirmCommandExecuted;
import evnedor.core.net.Message;
import evnedor.core.net.MessageType;
import evnedor.core.net.ReceiverPostClipMessage;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecebeClipTest.WebViewScripts.class)
public class RecebeClipTest extends AppTestBase {

	/** Guarda todos os scripts avaliados (o ShadowWebView guarda só o último). */
	@Implements(WebView.class)
	public static class WebViewScripts extends ShadowWebView {
		static final List<String> scripts = new CopyOnWriteArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	private long usuario;

	private WebView logado() throws Exception {
		usuario = cadastra("+5511990000001", UsuarioTipo.PHONE);
		iniciaServico();
		MainActivity main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		espera("login", 30000, () -> backend.isLogado(usuario));
		return main.findViewById(R.id.webView);
	}

	/** Espera a confirmação (CONFIRM_COMMAND_EXECUTED) do comando e a devolve. */
	private ConfirmCommandExecuted confirmacao(long comando) throws Exception {
		ConfirmCommandExecuted[] r = new ConfirmCommandExecuted[1];
		espera("confirmação do comando " + comando, 20000, () -> {
			for (ConfirmCommandExecuted c : backend.<ConfirmCommandExecuted>getMensagensRecebidas(MessageType.CONFIRM_COMMAND_EXECUTED))
				if (c.getIdComando() == comando)
					r[0] = c;
			return r[0] != null;
		});
		return r[0];
	}

	private void esperaScript(String script) throws Exception {
		espera(script, 20000, () -> WebViewScripts.scripts.contains(script));
	}

	@Test
	public void clipPeloSocketEMudancas() throws Exception {
		WebView web = logado();
		web.loadUrl(backend.getBaseUrl() + "mobile/chat.xhtml?grupo=5");
		WebViewScripts.scripts.clear();
		ReceiverPostClipMessage msg = backend.enviaClip(usuario, ClipType.TEXTO, "Bom dia", 5, GrupoTipo.MENSAGENS, "Turma A", null, false);

		ConfirmCommandExecuted conf = confirmacao(msg.getComandoId());
		ClipRecebido clip = DatabaseHandler.getInstance(app).getClipRecebido(msg.getClipId());
		assertEquals("Bom dia", clip.getMensagem());
		assertEquals(clip.getDataEntrega(), conf.getDataExecução());
		espera("set_entregue", 20000, () -> !backend.getComandosRecebidos("set_entregue").isEmpty());
		JsonObject entregue = backend.getComandosRecebidos("set_entregue").get(0);
		assertEquals(msg.getClipId(), entregue.get("clip").getAsLong());
		assertEquals(msg.getEnvioId(), entregue.get("envio").getAsLong());
		esperaScript("updateCount();");
		assertEquals("[updateChat();, updateCount();]", WebViewScripts.scripts.toString());

		// Resposta (change 12) atualiza o chat do grupo; visto (change 11) a agenda; curtidas e leitura só são confirmadas
		WebViewScripts.scripts.clear();
		confirmacao(backend.enviaResposta(usuario, 9, 3, "Sim", "app", 9, 5).getComandoId());
		esperaScript("updateChat();");
		web.loadUrl(backend.getBaseUrl() + "mobile/feed.xhtml?dest=agenda");
		confirmacao(backend.enviaVisto(usuario, "app", 9, true).getComandoId());
		esperaScript("updateFeed();");
		confirmacao(backend.enviaCurtidas(usuario, "app", 9, 3).getComandoId());
		confirmacao(backend.enviaLeitura(usuario, msg.getClipId(), 3, "app", 9).getComandoId());
		assertEquals("[updateChat();, updateFeed();]", WebViewScripts.scripts.toString());
	}

	@Test
	public void lembretesAgendaEExclusao() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		shadowOf(app.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public long getLong(int coluna) { return 3; }
			@Override public void close() {}
		});
		logado();
		// Evento numa segunda-feira às 15h, daqui a 8 a 14 dias
		Calendar evento = Calendar.getInstance();
		evento.add(Calendar.DAY_OF_MONTH, 8);
		while (evento.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			evento.add(Calendar.DAY_OF_MONTH, 1);
		evento.set(Calendar.HOUR_OF_DAY, 15);
		evento.set(Calendar.MINUTE, 0);
		evento.set(Calendar.SECOND, 0);
		evento.set(Calendar.MILLISECOND, 0);
		ReceiverPostClipMessage msg = backend.enviaClip(usuario, ClipType.TEXTO, "Festa junina", 7, GrupoTipo.EVENTOS, "Eventos", evento.getTime(), false);
		confirmacao(msg.getComandoId());

		// Uma semana antes e no dia: 7h (dia de semana); um dia antes, domingo: 10h; uma hora antes: 14h
		ShadowAlarmManager alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<String> quando = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarmes.getScheduledAlarms())
			if (shadowOf(a.getOperation()).getSavedIntent().hasExtra("clip"))
				quando.add(String.format("%1$ta %1$tH:%1$tM %2$d", a.getTriggerAtMs(), (evento.getTimeInMillis() - a.getTriggerAtMs()) / 3600000 / 24));
		quando.sort(null);
		assertEquals("[Mon 07:00 0, Mon 07:00 7, Mon 14:00 0, Sun 10:00 1]", quando.toString());
		// O evento na agenda do aparelho
		long eventoAgenda = DatabaseHandler.getInstance(app).getCalendarEvent(msg.getClipId());
		assertTrue(eventoAgenda > 0);
		assertEquals(evento.getTimeInMillis(), (long) shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsLong(CalendarContract.Events.DTSTART));

		// O alarme dispara: a notificação do lembrete abre a MainActivity com o clip
		alarmes.fireAlarm(alarmes.getScheduledAlarms().stream().filter(a -> shadowOf(a.getOperation()).getSavedIntent().hasExtra("clip")).findFirst().get());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		espera("notificação do lembrete", 10000, () -> shadowOf(nm).getNotification("lembrete_" + msg.getClipId(), 0) != null);
		Notification n = shadowOf(nm).getNotification("lembrete_" + msg.getClipId(), 0);
		assertEquals("Eventos", n.extras.getString(Notification.EXTRA_TITLE));
		Intent abre = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());

		// A exclusão cancela alarmes e evento e é confirmada
		confirmacao(backend.excluiClip(usuario, msg.getClipId(), msg.getEnvioId()).getComandoId());
		assertEquals(ClipStatus.EXCLUIDO, DatabaseHandler.getInstance(app).getClipRecebido(msg.getClipId()).getStatus());
		assertFalse(alarmes.getScheduledAlarms().stream().anyMatch(a -> shadowOf(a.getOperation()).getSavedIntent().hasExtra("clip")));
		assertEquals(0, DatabaseHandler.getInstance(app).getCalendarEvent(msg.getClipId()));
		assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().toString().contains("events/" + eventoAgenda));
	}
}
