/*
 * Robolectric tests of VerificaNumeroActivity, the phone verification screen, ending with a
 * logged-in user. abreVerificacao prepares a device with or without a SIM, starts the service and
 * MainActivity, and opens the VerificaNumeroActivity that MainActivity requested for result.
 * terminaLogado checks the stored preferences, hands RESULT_OK back to MainActivity, and waits for
 * the backend to accept the login. The tests cover three cases: verifying by sending an SMS that
 * the SMS server confirms over HTTP, typing a number and then the code, and the local code rules
 * plus codes arriving by broadcast.
 */
package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import evnedor.android.AppTestBase;
import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.core.Constants;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.utils.Country;
import evnedor.android.widget.PhoneEditText;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.ConfirmPhoneNumberMessage;
import evnedor.core.net.MessageType;
import evnedor.core.net.OperationResult;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Job 1 e a entrada do job 2: as duas formas de verificar o telefone, terminando logado. */
@RunWith(RobolectricTestRunner.class)
public class VerificaNumeroActivityTest extends AppTestBase {

	private MainActivity main;
	/**
	 * Kept so terminaLogado can deliver the result to the very request MainActivity made.
	 */
	private Intent pedido;

	/** Instalação nova: a MainActivity pede a verificação; sem SIM, pelo número digitado. */
	private VerificaNumeroActivity abreVerificacao(boolean comSim) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ready SIM leads to the send-SMS path; an absent one leads to the typed number.
		shadowOf(tm).setSimState(comSim ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
		shadowOf(tm).setSimCountryIso("br");
		iniciaServico();
		main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		pedido = shadowOf(main).getNextStartedActivityForResult().intent;
		// Takes the next plain started intent off the list too, so a later getNextStartedActivity
		// does not return it.
		shadowOf(main).getNextStartedActivity();
		assertEquals(VerificaNumeroActivity.class.getName(), pedido.getComponent().getClassName());
		return inicia(VerificaNumeroActivity.class, pedido);
	}

	/** RESULT_OK com o token guardado; a MainActivity carrega o login da escola e o serviço loga. */
	private void terminaLogado(VerificaNumeroActivity v, String telefone) throws Exception {
		// Requires both the result code and the finishing state, so the check does not pass
		// halfway through.
		espera("RESULT_OK", 30000, () -> shadowOf(v).getResultCode() == Activity.RESULT_OK && v.isFinishing());
		long usuario = backend.getUsuarioId(telefone);
		String token = preferencias().getString("access_token", null);
		assertEquals(telefone, preferencias().getString("phone_number", null));
		assertEquals(usuario, preferencias().getLong("usuario_id", 0));
		assertEquals(UsuarioTipo.PHONE.getValue(), preferencias().getInt("usuario_tipo", 0));
		// RESULT_OK without data is enough for MainActivity to load the school login page.
		shadowOf(main).receiveResult(pedido, Activity.RESULT_OK, null);
		// The URL combines the stored token with version, escola 85, skin ordinal, time zone id
		// and locale, in this order.
		assertEquals(backend.getBaseUrl() + "login?os=ANDROID&phone=" + telefone + "&access_token=" + token + "&version=" + BuildConfig.VERSION_CODE
				+ "&escola=85&skin=" + BuildConfig.APP_SKIN.ordinal() + "&timezone=" + TimeZone.getDefault().getID() + "&locale=" + Locale.getDefault(),
				shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
		// Login is accepted only once the service uses the new token.
		espera("LOGIN aceito", 30000, () -> backend.isLogado(usuario));
	}

	@Test
	public void envioDeSmsConfirmaELoga() throws Exception {
		VerificaNumeroActivity v = abreVerificacao(true);
		v.findViewById(R.id.btEnviarSms).performClick();
		Intent[] sms = new Intent[1];
		espera("app de SMS", 30000, () -> (sms[0] = shadowOf(v).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_SENDTO, sms[0].getAction());
		// One SENDTO to both SMS server numbers, separated by ';'.
		assertEquals("smsto:+5511987650003;+5511987650005", sms[0].getDataString());
		// The progress dialog switches to aguardando_confirmacao while the SMS is pending.
		assertEquals(v.getString(R.string.aguardando_confirmacao), shadowOf(v.progress).getMessage());
		String texto = sms[0].getStringExtra("sms_body");
		assertTrue(texto, texto.startsWith(Constants.CHECK_PHONE_TOKEN_HEADER));
		// o celular servidor de SMS recebe o texto e informa o token sem o cabeçalho (confirm_phone), como o SmsDeliverReceiver
		JsonObject c = new JsonObject();
		c.addProperty("cmd", "confirm_phone");
		c.addProperty("phone", "5511987650003");
		c.addProperty("access_token", backend.emiteTokenAcesso("5511987650003"));
		c.addProperty("phone_number", "5511987650098");
		c.addProperty("sms_token", texto.substring(Constants.CHECK_PHONE_TOKEN_HEADER.length()));
		// setDoOutput makes HttpURLConnection send a POST with the JSON body.
		HttpURLConnection con = (HttpURLConnection) new URL(backend.getBaseUrl() + "cmd").openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(c.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(200, con.getResponseCode());
		terminaLogado(v, "5511987650098");
		// The code field ends up filled with the last code the backend issued for this number.
		assertEquals(backend.getUltimoCodigo("5511987650098"), ((EditText) v.findViewById(R.id.edCodigo)).getText().toString());
	}

	@Test
	public void numeroDigitadoConfirmaELoga() throws Exception {
		VerificaNumeroActivity v = abreVerificacao(false);
		Spinner pais = v.findViewById(R.id.spPais);
		espera("lista de países", 30000, () -> pais.getAdapter() != null);
		Country brasil = (Country) pais.getSelectedItem();
		// nome no idioma do aparelho (en_US), país do chip pré-selecionado
		assertEquals("Brazil 55 BR", brasil.getNome() + " " + brasil.getCodigo() + " " + brasil.getSigla());
		assertEquals(0x89, brasil.getBandeira()[0] & 0xff); // PNG a partir do hex
		PhoneEditText phone = v.findViewById(R.id.edPhone);
		// Seven digits are rejected locally with celular_invalido.
		phone.setText("1198765");
		v.findViewById(R.id.btSolicitarConf).performClick();
		assertEquals(v.getString(R.string.celular_invalido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		phone.setText("11987650099");
		v.findViewById(R.id.btSolicitarConf).performClick();
		EditText codigo = v.findViewById(R.id.edCodigo);
		espera("campo do código", 30000, () -> codigo.getVisibility() == View.VISIBLE);
		// código recusado pelo servidor: volta o formulário; com um código novo, Validar volta a valer
		View validar = v.findViewById(R.id.btValidar), solicitar = v.findViewById(R.id.btSolicitarConf);
		// Nine digits pass the local check, so this code reaches the server and is refused there.
		codigo.setText("000000000");
		validar.performClick();
		espera("formulário de novo", 30000, () -> solicitar.getVisibility() == View.VISIBLE);
		// Validar stays disabled until a new code is requested.
		assertFalse(validar.isEnabled());
		solicitar.performClick();
		espera("campo do código de novo", 30000, () -> solicitar.getVisibility() == View.GONE);
		assertTrue(validar.isEnabled());
		codigo.setText(backend.getUltimoCodigo("5511987650099"));
		validar.performClick();
		terminaLogado(v, "5511987650099");
	}

	/** Só 6 ou 9 dígitos vão ao servidor; o código vem depois do cabeçalho, no passo 5 e no SMS recebido (passo 2). */
	@Test
	public void regrasDoCodigo() throws Exception {
		VerificaNumeroActivity v = abreVerificacao(false);
		EditText codigo = v.findViewById(R.id.edCodigo);
		// 5 and 7 digits and letters are all refused before anything is sent.
		for (String invalido : new String[] { "12345", "1234567", "abc" }) {
			codigo.setText(invalido);
			v.findViewById(R.id.btValidar).performClick();
			assertEquals(invalido, v.getString(R.string.codigo_invalido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		// Step 5 with SUCCESS and the header plus nine digits must lead to a confirmation carrying
		// 123456789.
		Intent passo5 = new Intent(EvneDorUtils.getBroadcastCheckPhoneNumber(app)).putExtra("step", 5)
				.putExtra("result", OperationResult.SUCCESS.getValue()).putExtra("message", Constants.CHECK_PHONE_TOKEN_HEADER + "123456789");
		app.sendBroadcast(passo5);
		espera("código do passo 5", 30000, () -> tokensConfirmados().contains("123456789"));
		// The code follows the header as "654-321"; it is confirmed as 654321 while the field
		// keeps the dash.
		Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
				.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> " + Constants.CHECK_PHONE_CODIGO_HEADER + "654-321\nFA+9qCX9VSu");
		// Sent with the retriever's send permission, as the receiver requires of
		// SMS_RETRIEVED_ACTION.
		app.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
		espera("código do SMS", 30000, () -> tokensConfirmados().contains("654321"));
		assertEquals("654-321", codigo.getText().toString());
	}

	/**
	 * Collects the SMS tokens of every CONFIRM_PHONE_NUMBER message the backend holds, in arrival
	 * order.
	 */
	private List<String> tokensConfirmados() {
		List<String> r = new ArrayList<>();
		for (ConfirmPhoneNumberMessage m : backend.<ConfirmPhoneNumberMessage>getMensagensRecebidas(MessageType.CONFIRM_PHONE_NUMBER))
			r.add(m.getSmsToken());
		return r;
	}
}
