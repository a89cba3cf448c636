/*
 * Tests the video-meeting entry points that MainActivity offers to the page, for Jitsi and Zoom.
 * For Jitsi, the options built from the page arguments are checked, along with the room messages
 * JitsiMeetActivity exchanges with the backend: start, hand changes, server commands turned into
 * JavaScript events, reconnection after a drop, and hangup. For Zoom, the checks cover the
 * parameters passed to the meeting service, that a busy meeting blocks a new entry, and the errors
 * that get logged. Every test first logs a registered phone user in through logado; page calls go
 * through pagina on a separate thread.
 */
package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import evnedor.android.AppTestBase;
import evnedor.android.R;
import evnedor.android.service.MessageService;
import evnedor.core.enums.UsuarioTipo;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;

import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import us.zoom.sdk.JoinMeetingParam4WithoutLogin;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

@RunWith(RobolectricTestRunner.class)
public class ReuniaoTest extends AppTestBase {

	/**
	 * Empty event data for the hand callbacks; only the up or down direction matters here.
	 */
	private static final Map<String, Object> MAO = Collections.emptyMap();

	private MainActivity main;

	private void logado() throws Exception {
		cadastra("5511987650013", UsuarioTipo.PHONE);
		MessageService service = iniciaServico();
		main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		// Waits for the service to be logged in, because the meeting flows below need the session.
		espera("login", 20000, service::isLogged);
	}

	/** A página chama na thread dela (JavaBridge). */
	private void pagina(Runnable chamada) throws Exception {
		Thread t = new Thread(chamada);
		t.start();
		t.join();
	}

	private List<JsonObject> sala(String tipo, String sala) {
		// Messages of one type from the backend's room traffic, in order; a null room accepts
		// every room.
		return backend.getMensagensSalaVirtual().stream().filter(m -> tipo.equals(m.get("type").getAsString())
				&& (sala == null || sala.equals(m.get("room_name").getAsString()))).collect(Collectors.toList());
	}

	private void comando(String sala, String json) {
		JsonObject c = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
		// The backend returns how many connections received the command; exactly one connection
		// must be open in the room.
		assertEquals(1, backend.enviaSalaVirtual(sala, c));
	}

	@Test
	public void jitsiComSalaVirtualMaoComandosQuedaEDesligar() throws Exception {
		logado();
		// The room name comes from the last path segment of the URL, sala-13. The comma-separated
		// text turns those features on; the other arguments are the guardian id, token and clip
		// id.
		pagina(() -> main.doEnterJitsiMeet("https://meet.escola/salas/sala-13", "Reunião de pais", "Maria", "maria@escola.br",
				"https://escola.br/a.png", "pip.enabled,raise-hand.enabled", "resp-42", "jwt-13", "99"));
		Intent aberta = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(JitsiMeetActivity.class.getName(), aberta.getComponent().getClassName());
		assertEquals("sala-13", aberta.getStringExtra("roomName"));
		JitsiMeetConferenceOptions o = (JitsiMeetConferenceOptions) aberta.getSerializableExtra("JitsiMeetConferenceOptions");
		assertEquals("https://meet.escola/salas/sala-13", o.getRoom());
		assertEquals("Reunião de pais", o.getSubject());
		assertEquals("jwt-13", o.getToken());
		assertEquals("Maria|maria@escola.br|https://escola.br/a.png", o.getUserInfo().getDisplayName() + "|"
				+ o.getUserInfo().getEmail() + "|" + o.getUserInfo().getAvatar());
		// Both microphone and camera start muted.
		assertTrue(o.getAudioMuted() && o.getVideoMuted());
		Map<String, Boolean> f = o.getFeatureFlags();
		assertTrue(f.get("pip.enabled") && f.get("raise-hand.enabled"));
		// Flags not listed in the argument come out as false, not missing.
		assertFalse(f.get("invite.enabled") || f.get("raise-hand-evnedor.enabled") || f.get("welcomepage.enabled"));

		ActivityController<JitsiMeetActivity> c = Robolectric.buildActivity(JitsiMeetActivity.class, aberta).setup();
		JitsiMeetActivity j = c.get();
		// With a guardian id, the activity connects to the room and sends one start carrying the
		// guardian, the clip id and the platform.
		espera("start", 20000, () -> sala("start", "sala-13").size() == 1);
		JsonObject start = sala("start", "sala-13").get(0);
		assertEquals("resp-42", start.get("responsavel").getAsString());
		assertEquals("99", start.get("clip_id").getAsString());
		assertEquals("Android", start.get("operation_system").getAsString());
		assertFalse(start.get("hand_up").getAsBoolean());
		assertTrue(start.get("hand_up_date").isJsonNull());
		assertTrue(start.has("app_version") && start.has("session_id"));

		// Mão: só as mudanças vão ao servidor, que responde com SET_HAND_UP_DATE.
		int maos = sala("hand", null).size();
		j.onPersonHandUp(MAO);
		j.onPersonHandUp(MAO);
		j.onPersonHandDown(MAO);
		j.onPersonHandDown(MAO);
		// antes and depois bracket the last hand-up, so the date sent on reconnection must fall
		// between them.
		long antes = System.currentTimeMillis();
		j.onPersonHandUp(MAO);
		// Five calls but only three changes (up, down, up): repeating a state sends nothing.
		espera("mãos", 10000, () -> sala("hand", null).size() >= maos + 3);
		long depois = System.currentTimeMillis();
		List<Boolean> enviadas = new ArrayList<>();
		for (JsonObject m : sala("hand", null).subList(maos, sala("hand", null).size()))
			enviadas.add(m.get("hand_up").getAsBoolean());
		assertEquals(List.of(true, false, true), enviadas);

		// Comandos da sala chegam ao EvneDorModule como eventos do JavaScript.
		comando("sala-13", "{\"type\":\"SET_AUDIO_VIDEO\",\"audio_disabled\":true,\"video_disabled\":false}");
		comando("sala-13", "{\"type\":\"ENABLE_AUDIO\"}");
		comando("sala-13", "{\"type\":\"DISABLE_VIDEO\"}");
		comando("sala-13", "{\"type\":\"DISABLE_AUDIO_ENABLE_VIDEO\"}");
		DeviceEventManagerModule.RCTDeviceEventEmitter js = j.getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
		espera("eventos", 10000, () -> js.getEmittedEvents().size() >= 7);
		assertEquals("[audio_disabled={disabled=true}, video_disabled={disabled=false}, audio_disabled={disabled=false}, "
				+ "raise_hand_disabled={disabled=true}, video_disabled={disabled=true}, audio_disabled={disabled=true}, "
				+ "video_disabled={disabled=false}]", js.getEmittedEvents().toString());

		// Queda: reconecta com a mesma sessão, a mão levantada e a data que o servidor mandou.
		assertEquals(1, backend.derrubaSalaVirtual("sala-13"));
		// After the drop the activity reconnects on its own and sends a second start.
		espera("reconexão", 20000, () -> sala("start", "sala-13").size() == 2);
		JsonObject de_novo = sala("start", "sala-13").get(1);
		// The reconnection reuses the session id, reports the hand still raised and carries the
		// date the server set for it.
		assertEquals(start.get("session_id"), de_novo.get("session_id"));
		assertTrue(de_novo.get("hand_up").getAsBoolean());
		long data = de_novo.get("hand_up_date").getAsLong();
		assertTrue(data >= antes && data <= depois);

		// HANGUP sai da reunião; ao sair a conexão é fechada e não volta.
		espera("conectado", 10000, () -> backend.conexoesSalaVirtual("sala-13") == 1);
		comando("sala-13", "{\"type\":\"HANGUP\"}");
		espera("saída", 10000, j::isFinishing);
		// Destroying the activity closes the room connection.
		c.pause().stop().destroy();
		espera("desconexão", 10000, () -> backend.conexoesSalaVirtual("sala-13") == 0);
		// A 2.5 s pause shows the connection stays closed; no third start or new connection
		// appears.
		Thread.sleep(2500);
		assertEquals(0, backend.conexoesSalaVirtual("sala-13"));
		assertEquals(2, sala("start", "sala-13").size());
	}

	@Test
	public void jitsiSemResponsavelNaoConectaEAvatarInvalidoMostraErro() throws Exception {
		logado();
		// The guardian and token are empty here, so the options carry no token and no start is
		// sent to the room.
		pagina(() -> main.doEnterJitsiMeet("sala-sem", "s", "Maria", "m@e.br", "", "", "", "", "1"));
		Intent aberta = shadowOf(main).getNextStartedActivityForResult().intent;
		assertNull(((JitsiMeetConferenceOptions) aberta.getSerializableExtra("JitsiMeetConferenceOptions")).getToken());
		ActivityController<JitsiMeetActivity> c = Robolectric.buildActivity(JitsiMeetActivity.class, aberta).setup();
		c.get().onPersonHandUp(MAO);
		// The pause gives any start message time to reach the backend before the empty-room check.
		Thread.sleep(1500);
		espera("looper", 1000, () -> true);
		assertTrue(sala("start", "sala-sem").isEmpty());
		c.pause().stop().destroy();

		// An avatar that is not a URL fails option building: an error alert is shown and
		// JitsiMeetActivity is never started.
		pagina(() -> main.doEnterJitsiMeet("sala-x", "s", "Maria", "m@e.br", "não é url", "", "resp", "", "1"));
		espera("erro", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Drains every started intent and checks that none targets JitsiMeetActivity.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; )
			assertTrue(i.intent.getComponent() == null || !i.intent.getComponent().getClassName().endsWith("JitsiMeetActivity"));
		assertEquals(main.getString(R.string.falha_generica_tente_novamente),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void zoomEntraComParametrosSoQuandoIniciadoELivre() throws Exception {
		logado();
		// Arguments: SDK token, meeting number, password, display name and webinar token; a plain
		// join passes no access token.
		pagina(() -> main.doEnterZoomMeeting("sdk-jwt", "111222333", "senha", "Maria", "webinar-tok"));
		espera("join", 5000, () -> ZoomSDK.getInstance().getMeetingService() != null
				&& ZoomSDK.getInstance().getMeetingService().getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING);
		MeetingService ms = ZoomSDK.getInstance().getMeetingService();
		JoinMeetingParam4WithoutLogin p = ms.getLastJoinParams();
		assertEquals("111222333|senha|Maria|null", p.meetingNo + "|" + p.password + "|" + p.displayName + "|" + p.zoomAccessToken);
		assertEquals("webinar-tok", ms.getLastJoinOptions().webinar_token);

		// Ocupado: não entra.
		pagina(() -> main.doStartZoomMeeting("sdk-jwt", "444", "p", "Maria", "zak"));
		espera("looper", 1000, () -> true);
		assertEquals("111222333", ms.getLastJoinParams().meetingNo);

		ms.leaveCurrentMeeting(true);
		espera("livre", 5000, () -> ms.getMeetingStatus() == MeetingStatus.MEETING_STATUS_IDLE);
		// Once idle, a start passes the last argument as zoomAccessToken and sends no webinar
		// token.
		pagina(() -> main.doStartZoomMeeting("sdk-jwt", "444", "p", "João", "zak"));
		espera("start", 5000, () -> "444".equals(ms.getLastJoinParams().meetingNo));
		assertEquals("João|zak|null", ms.getLastJoinParams().displayName + "|" + ms.getLastJoinParams().zoomAccessToken + "|" + ms.getLastJoinOptions().webinar_token);

		// Uma entrada depois de um início não leva o zoomAccessToken dele.
		ms.leaveCurrentMeeting(true);
		espera("livre", 5000, () -> ms.getMeetingStatus() == MeetingStatus.MEETING_STATUS_IDLE);
		// The token of the earlier start must not carry over into this join.
		pagina(() -> main.doEnterZoomMeeting("sdk-jwt", "666", null, "Ana", null));
		espera("join", 5000, () -> "666".equals(ms.getLastJoinParams().meetingNo));
		assertNull(ms.getLastJoinParams().zoomAccessToken);

		// Sem id da reunião ou com falha na iniciação: não entra e registra.
		ms.leaveCurrentMeeting(true);
		espera("livre", 5000, () -> ms.getMeetingStatus() == MeetingStatus.MEETING_STATUS_IDLE);
		// A missing meeting number and an empty SDK token each stop before joining and log their
		// error; the last join stays meeting 666.
		pagina(() -> main.doEnterZoomMeeting("sdk-jwt", null, null, "Maria", null));
		espera("sem id", 5000, () -> registrado("meeting_id is null"));
		pagina(() -> main.doStartZoomMeeting("", "555", null, "Maria", null));
		espera("falha na iniciação", 5000, () -> registrado("ZoomSDKInitializeError"));
		assertEquals("666", ms.getLastJoinParams().meetingNo);
	}

	private boolean registrado(String texto) {
		// Matches any message containing the text among the log entries under the
		// FirebaseCrashlytics tag.
		return ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(l -> l.msg.contains(texto));
	}
}
