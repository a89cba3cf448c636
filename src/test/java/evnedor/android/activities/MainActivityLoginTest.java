/*
 * Robolectric tests of MainActivity's web login. They cover how LOGIN responses change stored
 * preferences, how page status codes move between pages, and how the page-facing handlers open
 * links, copy and share. Each test starts through abre, which prepares preferences, the service
 * and the activity. Page calls go through daPagina, off the main thread, as the WebView bridge
 * would. voltouAVerificacao checks the path back to phone verification, where the token is
 * dropped.
 */
package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import evnedor.android.AppTestBase;
import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.MessageService;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.LoginResponseMessage;
import evnedor.core.net.OperationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** Job 2: login nas páginas da escola, respostas do LOGIN e os manipuladores que as páginas chamam. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLoginTest extends AppTestBase {

	private MainActivity main;
	private WebView web;

	/**
	 * A token passed here replaces the one the backend issued, so a test can log in with a token
	 * the server rejects.
	 */
	private MessageService abre(String telefone, String token) {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
		cadastra(telefone, UsuarioTipo.PHONE);
		if (token != null)
			preferencias().edit().putString("access_token", token).commit();
		MessageService s = iniciaServico();
		main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		web = main.findViewById(R.id.webView);
		// The activities started at launch are drained, so later checks only see intents caused by
		// the test itself.
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		return s;
	}

	private String url() {
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Chama o método como a página: fora da thread principal. */
	private void daPagina(Runnable chamada) throws InterruptedException {
		Thread t = new Thread(chamada);
		t.start();
		t.join();
	}

	private void voltouAVerificacao() throws InterruptedException {
		ShadowActivity.IntentForResult[] aberta = new ShadowActivity.IntentForResult[1];
		// The wait loop keeps polling the for-result queue; the array lets the lambda keep the
		// intent it found.
		espera("volta à verificação", 30000, () -> (aberta[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		assertEquals(VerificaNumeroActivity.class.getName(), aberta[0].intent.getComponent().getClassName());
		assertNull(preferencias().getString("access_token", null));
	}

	@Test
	public void erroPermanenteVoltaAVerificacao() throws Exception {
		MessageService s = abre("5511987650004", "revogado");
		// The token travels in the login URL's query, between other parameters.
		assertTrue(url(), url().contains("&access_token=revogado&"));
		voltouAVerificacao();
		// After the rejected token the service must not count as logged in.
		assertFalse(s.isLogged());
	}

	@Test
	public void loginGuardaDadosServidoresEVersaoAntiga() throws Exception {
		Field ultima = EvneDorClient.class.getDeclaredField("lastWebServersUpdate");
		ultima.setAccessible(true);
		// A zero timestamp makes the client think the servers list was never fetched, so
		// get_web_servers is sent on login.
		ultima.setLong(EvneDorClient.getInstance(), 0); // como num processo novo
		MessageService s = abre("5511987650001", null);
		long usuario = backend.getUsuarioId("5511987650001");
		espera("login", 30000, s::isLogged);
		espera("get_web_servers", 30000, () -> String.valueOf(preferencias().getString("web_servers", null)).contains(backend.getBaseUrl()));
		// A blank page shows whether the next LOGIN response reloads the page or keeps it.
		web.loadUrl("about:blank");
		// A response with the current version code stores layer type, clear-cache, device-info and
		// user id, and leaves the page as it is.
		backend.envia(usuario, new LoginResponseMessage(OperationResult.SUCCESS, null, usuario, UsuarioTipo.PHONE.getValue(), true, BuildConfig.VERSION_CODE, "hardware", true));
		espera("dados do login", 30000, () -> "hardware".equals(preferencias().getString("layer_type", null)));
		assertTrue(preferencias().getBoolean("clear_cache", false) && preferencias().getBoolean("device_info", false));
		assertEquals(usuario, preferencias().getLong("usuario_id", 0));
		assertEquals("about:blank", url());
		// A version code above the app's own, with a null layer type, reloads the login page and
		// removes the stored layer_type.
		backend.envia(usuario, new LoginResponseMessage(OperationResult.SUCCESS, null, usuario, UsuarioTipo.PHONE.getValue(), false, BuildConfig.VERSION_CODE + 1, null, false));
		espera("novo login (versão antiga)", 30000, () -> url().startsWith(backend.getBaseUrl() + "login?"));
		assertNull(preferencias().getString("layer_type", null));
	}

	@Test
	public void statusDaPaginaEVoltar() throws Exception {
		abre("5511987650001", null);
		String chat = backend.getBaseUrl() + "mobile/chat.xhtml?grupo=7";
		web.loadUrl(chat);
		// The finished page becomes the last page that status 0 will return to.
		shadowOf(web).getWebViewClient().onPageFinished(web, chat);
		// erro de certificado fora da versão de depuração: a carga é cancelada, não fica pendente
		boolean[] cancelada = { false };
		shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
			@Override public void cancel() { cancelada[0] = true; }
		}, null);
		// Outside the debug build the SSL error must be cancelled, not left pending.
		assertTrue(cancelada[0]);
		main.onBackPressed();
		assertEquals("doBack();", shadowOf(web).getLastEvaluatedJavascript());
		web.loadUrl(backend.getBaseUrl() + "mobile/perdida.xhtml");
		// Status 0 goes back to the last finished page, 500 loads the main login page, and 403
		// drops the phone number and token and goes back to verification.
		daPagina(() -> main.onStatusCode(0));
		espera("última página", 10000, () -> chat.equals(url()));
		daPagina(() -> main.onStatusCode(500));
		espera("página principal", 10000, () -> url().startsWith(backend.getBaseUrl() + "login?"));
		daPagina(() -> main.onStatusCode(403));
		voltouAVerificacao();
		assertNull(preferencias().getString("phone_number", null));
		web.loadUrl(backend.getBaseUrl() + "mobile/index.xhtml");
		// On the index page there is nothing to go back to in the page, so back closes the
		// activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void linkExternoCopiaECompartilha() throws Exception {
		abre("5511987650001", null);
		daPagina(() -> main.doOpenExternalLink("https://www.exemplo.org/boletim.pdf"));
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.exemplo.org/boletim.pdf", link.getDataString());
		daPagina(() -> main.doCopyText("Código", "ABC-123"));
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ABC-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
		// Sharing wraps an ACTION_SEND text intent in a chooser.
		daPagina(() -> main.doShareText("Veja o recado"));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("Veja o recado", envio.getStringExtra(Intent.EXTRA_TEXT));
	}
}
