/*
 * Robolectric tests for SmsServerActivity, the screen that MainActivity opens for an account
 * registered as an SMS server. Each test first goes through abreSmsServer. That registers the
 * number, launches MainActivity, follows it into SmsServerActivity and waits until three new LOGIN
 * messages for that number reach the test backend. The first test then plays a phone over a raw
 * WebSocket, delivers the resulting SMS as an SMS_DELIVER broadcast, and waits for the
 * confirm_phone commands and an empty local queue. The second covers permission results, the
 * default-SMS-app offer and the test button. Log output is read back through a WebView shadow that
 * records every loaded URL.
 */
package evnedor.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Telephony;
import android.webkit.WebView;

import evnedor.android.AppTestBase;
import evnedor.android.R;
import evnedor.android.core.AppVersion;
import evnedor.android.data.DatabaseHandler;
import evnedor.commons.core.enums.Skin;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.CheckPhoneNumberMessage;
import evnedor.core.net.CheckPhoneNumberResponseMessage;
import evnedor.core.net.Constants;
import evnedor.core.net.LoginMessage;
import evnedor.core.net.MessageDecoder;
import evnedor.core.net.MessageEncoder;
import evnedor.core.net.MessageType;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWebView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsServerActivityTest.ShadowWebViewLog.class)
public class SmsServerActivityTest extends AppTestBase {

	/**
	 * Registered with type SMS_SERVER in abreSmsServer; logins() counts only LOGIN messages
	 * carrying this number.
	 */
	private static final String SERVIDOR_SMS = "5511987650003";

	/** Guarda todas as linhas que a página de log recebe (o ShadowWebView só guarda a última). */
	@Implements(WebView.class)
	public static class ShadowWebViewLog extends ShadowWebView {
		/**
		 * Appended by loadUrl and joined by linhas() while the activity may still be writing, so a
		 * copy-on-write list lets that iteration run without a ConcurrentModificationException.
		 */
		final List<String> urls = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			// Delegating after recording keeps the parent shadow's last-URL tracking working as
			// before.
			super.loadUrl(url);
		}
	}

	@Test
	public void smsComTokenChegaAosServidoresESaiDaFila() throws Exception {
		// With this app already the default SMS package, the activity has no reason to offer the
		// switch, so no dialog may appear.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		SmsServerActivity sms = abreSmsServer(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // já é o app padrão de SMS
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 must show the sms_server string as its content text.
		assertEquals(app.getString(R.string.sms_server), shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());

		// O telefone do primeiro acesso pede a verificação pelo envio de SMS e espera o código.
		List<CheckPhoneNumberResponseMessage> respostas = new CopyOnWriteArrayList<>();
		// Connects straight to the backend's /ws endpoint as a first-access phone. Each binary
		// frame is decoded and cast to CheckPhoneNumberResponseMessage, so any other message type
		// makes the listener throw.
		WebSocket telefone = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + backend.getPort() + "/ws"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
				try {
					respostas.add((CheckPhoneNumberResponseMessage) MessageDecoder.decode(data));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// java.net.http delivers frames only on demand; without requesting one more, the
				// second response (the code) would never reach the listener.
				ws.request(1);
				return null;
			}
		}).join();
		telefone.sendBinary(MessageEncoder.encode(new CheckPhoneNumberMessage(null, "x", "x", "Android", "15", "1.87", 6.0, "1080x1920", 85, "d", Skin.CLIP_ESCOLA, "BR", 0, 0, null, 10174)), true).join();
		espera("token do SMS", 20000, () -> respostas.size() == 1);
		// The first response is the SMS body the phone would send, header included; the header is
		// stripped when the confirmations are checked.
		String texto = respostas.get(0).getMessage();

		// Delivering that text from the phone's number imitates the phone sending its verification
		// SMS to this device.
		entregaSms("+5511912340001", texto);
		// Done only when the phone has its second response, each of the three servers got one
		// confirm_phone for the number, and all three confirmation tables are empty again.
		espera("código no telefone e fila vazia", 30000, () -> respostas.size() == 2 && confirmacoes("+5511912340001").size() == 3 && fila() == 0);
		telefone.abort();
		assertTrue(respostas.get(1).isInverse());
		assertTrue(respostas.get(1).getMessage().startsWith(Constants.CHECK_PHONE_TOKEN_HEADER));
		for (JsonObject enviado : confirmacoes("+5511912340001"))
			assertEquals(texto.substring(Constants.CHECK_PHONE_TOKEN_HEADER.length()), enviado.get("sms_token").getAsString());
		assertTrue(linhas(sms).contains("Token recebido de +5511912340001"));
	}

	@Test
	public void permissoesAppPadraoEBotaoDeTeste() throws Exception {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
		// No SMS permissions are granted here, so the activity must request SEND_SMS and
		// RECEIVE_SMS together.
		SmsServerActivity sms = abreSmsServer();
		String[] pedidas = shadowOf(sms).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] { Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS }, pedidas);
		// Denying RECEIVE_SMS alone is enough for the red acesso_sms line and keeps the
		// default-app offer from showing.
		sms.onRequestPermissionsResult(1, pedidas, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertTrue(linhas(sms).contains("color=\"red\" style=\"white-space: nowrap\">" + app.getString(R.string.acesso_sms, app.getString(R.string.app_name))));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Once both are granted, and with another package as default, the offer dialog appears;
		// its positive button must start ACTION_CHANGE_DEFAULT naming this package.
		sms.onRequestPermissionsResult(1, pedidas, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		AlertDialog oferta = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		oferta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent troca = shadowOf(sms).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, troca.getAction());
		assertEquals(app.getPackageName(), troca.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		// Back must not close the server screen.
		sms.onBackPressed();
		assertFalse(sms.isFinishing());

		sms.findViewById(R.id.btTeste).performClick();
		// O registro de teste vai aos três servidores, que o recusam (token desconhecido), e sai da fila.
		espera("envios, fila vazia e linhas", 30000, () -> confirmacoes("+550000000000").size() == 3 && fila() == 0 && linhas(sms).split("recusada").length == 4);
		String log = linhas(sms);
		// Connection status lines use these display labels, while the refusal lines below use each
		// AppVersion's string form.
		for (String versao : new String[] { "Produção", "Beta", "RC" })
			assertTrue(log, log.contains("color=\"orange\" style=\"white-space: nowrap\">" + versao + ": connected=true logged=true</font>"));
		for (AppVersion versao : new AppVersion[] { AppVersion.PRODUCTION, AppVersion.BETA, AppVersion.RELEASE_CANDIDATE })
			assertTrue(log, log.contains(versao + ": confirmação de +550000000000 recusada: ERROR =&gt; Token não encontrado"));
	}

	private SmsServerActivity abreSmsServer(String... permissoes) throws InterruptedException {
		// Registration comes before the service starts, so the service finds this account and logs
		// in as SMS_SERVER.
		cadastra(SERVIDOR_SMS, UsuarioTipo.SMS_SERVER);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		shadowOf(app).grantPermissions(permissoes);
		// Counting before the service starts lets the wait target exactly three new logins,
		// whatever logins of this number the backend already holds.
		long antes = logins();
		iniciaServico();
		MainActivity main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		Intent aberta = shadowOf(main).getNextStartedActivity();
		// MainActivity must move straight on to SmsServerActivity; that same intent is then used
		// to launch it.
		assertEquals(SmsServerActivity.class.getName(), aberta.getComponent().getClassName());
		SmsServerActivity sms = inicia(SmsServerActivity.class, aberta);
		// Produção, Beta e RC: três conexões logadas no stand-in.
		espera("três conexões logadas", 30000, () -> logins() == antes + 3);
		return sms;
	}

	private long logins() {
		// Counts only LOGIN messages whose phone number equals SERVIDOR_SMS.
		return backend.<LoginMessage>getMensagensRecebidas(MessageType.LOGIN).stream().filter(l -> SERVIDOR_SMS.equals(l.getPhoneNumber())).count();
	}

	private List<JsonObject> confirmacoes(String telefone) {
		// Compares the phone_number field exactly as given, so a number with "+" matches only
		// commands that carry the "+".
		return backend.getComandosRecebidos("confirm_phone").stream().filter(c -> telefone.equals(c.get("phone_number").getAsString())).collect(Collectors.toList());
	}

	/** O que a página de log recebeu, numa linha por chamada. */
	private String linhas(SmsServerActivity sms) {
		// Returns ShadowWebViewLog because @Config installs it for WebView.
		ShadowWebViewLog wv = Shadow.extract(sms.findViewById(R.id.wvLog));
		return String.join("\n", wv.urls);
	}

	/** Como o Android entrega um SMS ao app padrão de SMS. */
	private void entregaSms(String remetente, String texto) {
		// Sem endereço da central (0), seguido do SMS-DELIVER.
		byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, remetente, texto, System.currentTimeMillis()).encodedMessage;
		// The new array is zero-filled, so index 0 stays 0 and only the TPDU needs copying after
		// it.
		byte[] pdu = new byte[tpdu.length + 1];
		System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
		// Limiting the broadcast to this package mirrors how SMS_DELIVER reaches only the default
		// SMS app.
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app.getPackageName());
		// "pdus" and "format" are the extras Telephony.Sms.Intents.getMessagesFromIntent reads.
		intent.putExtra("pdus", new Object[] { pdu });
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
	}

	/** Linhas nas três filas de confirmação. */
	private long fila() {
		DatabaseHandler db = DatabaseHandler.getInstance(app);
		// Holds the singleton's monitor while counting, so the reads do not interleave with code
		// that synchronizes on the same instance.
		synchronized (db) {
			SQLiteDatabase sql = db.getReadableDatabase();
			// One table per server (production, beta, RC); the sum is zero only when all three
			// queues are drained.
			return DatabaseUtils.queryNumEntries(sql, "ConfirmPhoneNumber") + DatabaseUtils.queryNumEntries(sql, "ConfirmPhoneNumberBeta")
					+ DatabaseUtils.queryNumEntries(sql, "ConfirmPhoneNumberRC");
		}
	}
}
