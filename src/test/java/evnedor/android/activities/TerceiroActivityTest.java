/*
 * Robolectric tests for TerceiroActivity, the form that creates or edits a person authorized for a
 * student. abre logs a phone user in and runs a MainActivity page call (doNovoTerceiro or
 * doEditarTerceiro) on its own thread. It then opens the TerceiroActivity that MainActivity
 * started for result and waits for the country list. Tests fill the form through campo and texto,
 * press Save through salva, and inspect TERCEIRO messages through enviadas. enviadas returns only
 * messages that arrived after abre took its baseline count.
 */
package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import evnedor.android.AppTestBase;
import evnedor.android.R;
import evnedor.android.service.MessageService;
import evnedor.core.enums.TerceiroTipoAutorizacao;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.MessageType;
import evnedor.core.net.TerceiroMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TerceiroActivityTest extends AppTestBase {

	/**
	 * %d takes the student id; the name and criador_responsavel 1001 come back in the form and in
	 * the sent message.
	 */
	private static final String PARAMS = "{\"aluno\":%d,\"aluno_nome\":\"Ana Silva\",\"criador_responsavel\":1001}";

	/**
	 * Set by abre and kept so a test can hand the form's result back to MainActivity through the
	 * same intent.
	 */
	private MainActivity main;
	private Intent aberta;
	/**
	 * Number of TERCEIRO messages already on the backend when abre started.
	 */
	private int antes;

	/** Usuário logado na página; a página chama o handler na thread dela (JavaBridge). */
	private TerceiroActivity abre(Runnable chamadaDaPagina) throws Exception {
		// Taken before anything is sent, so enviadas() slices off messages from earlier tests.
		antes = backend.getMensagensRecebidas(MessageType.TERCEIRO).size();
		cadastra("5511987650001", UsuarioTipo.PHONE);
		// SIM country "br" is the device country the form works with for phone numbers.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("br");
		MessageService service = iniciaServico();
		main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		espera("login", 40000, service::isLogged);
		// Running the page call on its own thread and joining it imitates the JavaBridge thread.
		// It also makes sure the for-result start is recorded before it is read.
		Thread pagina = new Thread(chamadaDaPagina);
		pagina.start();
		pagina.join();
		aberta = shadowOf(main).getNextStartedActivityForResult().intent;
		TerceiroActivity t = inicia(TerceiroActivity.class, aberta);
		// The form is usable only once the country spinner has an adapter.
		espera("lista de países", 20000, () -> ((Spinner) t.findViewById(R.id.spPais)).getAdapter() != null);
		// Clears dialogs left from login or opening so salva and the tests see only form answers.
		ShadowDialog.reset();
		return t;
	}

	/** O campo de texto (de um ClearableEditText, o EditText dentro dele). */
	private static TextView campo(Activity a, int id) {
		View v = a.findViewById(id);
		// A ClearableEditText is not itself a TextView, so the EditText inside it with id
		// clearable_edit is used.
		return v instanceof TextView ? (TextView) v : v.findViewById(R.id.clearable_edit);
	}

	private static void texto(Activity a, int id, String texto) {
		campo(a, id).setText(texto);
	}

	private static String texto(Activity a, int id) {
		return campo(a, id).getText().toString();
	}

	/** Toca Salvar; a mensagem do diálogo mostrado, ou null se o formulário fechou. */
	private String salva(TerceiroActivity t) throws Exception {
		// Reset first so a dialog from an earlier save is not taken as this save's answer.
		ShadowDialog.reset();
		t.findViewById(R.id.btSalvar).performClick();
		// The wait ends on success (the activity finishing) or on any dialog, whether a local
		// validation message or a server error.
		espera("resposta", 40000, () -> t.isFinishing() || ShadowDialog.getLatestDialog() != null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** TERCEIRO recebidas pelo servidor neste teste (o servidor é o mesmo para a classe toda). */
	private List<TerceiroMessage> enviadas() {
		List<TerceiroMessage> todas = backend.getMensagensRecebidas(MessageType.TERCEIRO);
		// A view from the baseline on, e.g. antes 4 and 5 received gives one message at index 0.
		return todas.subList(antes, todas.size());
	}

	@Test
	public void novoTerceiroSalvoAtualizaPagina() throws Exception {
		// Colors arrive as "#RRGGBB" and are applied opaque, so "#123456" becomes 0xFF123456.
		TerceiroActivity t = abre(() -> main.doNovoTerceiro(String.format(PARAMS, 2001), "#123456", "#FEDCBA"));
		assertEquals("Ana Silva", texto(t, R.id.tvAlunoNome));
		assertEquals(0xFF123456, ((ColorDrawable) t.findViewById(R.id.rlTitle).getBackground()).getColor());
		assertEquals(0xFFFEDCBA, ((TextView) t.findViewById(R.id.tvTitle)).getCurrentTextColor());

		// foto escolhida na galeria
		File png = new File(app.getCacheDir(), "foto.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// Written to the cache dir so the chooser result can point at it with a file URI.
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		t.onFotoClick(null);
		Intent escolha = shadowOf(t).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		ImageView foto = t.findViewById(R.id.ivFoto);
		// The drawable is captured before the result; the wait ends when it is replaced or an
		// error dialog shows, and then no dialog is allowed.
		Drawable avatar = foto.getDrawable();
		shadowOf(t).receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		espera("foto", 20000, () -> foto.getDrawable() != avatar || ShadowDialog.getLatestDialog() != null);
		assertNull(ShadowDialog.getLatestDialog());

		// Surrounding spaces are trimmed before sending, giving "Pedro Lima".
		texto(t, R.id.edNome, "  Pedro Lima ");
		texto(t, R.id.edCpf, "52998224725");
		texto(t, R.id.edEmail, "pedro@exemplo.com");
		texto(t, R.id.edCelular, "11987654321");
		texto(t, R.id.edRelacao, "Tio");
		((Spinner) t.findViewById(R.id.spTipo)).setSelection(1);
		((CheckBox) t.findViewById(R.id.cbAcompanhar)).setChecked(true);
		// The CPF is masked as typed, while the message carries digits only.
		assertEquals("529.982.247-25", texto(t, R.id.edCpf));

		assertNull(salva(t));
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		TerceiroMessage m = enviadas().get(0);
		// Id 0 marks a new authorization.
		assertEquals(0, m.getId());
		assertEquals(2001, m.getAluno());
		assertEquals(1001, m.getCriadorResponsavel());
		assertEquals("Pedro Lima", m.getNome());
		assertEquals("52998224725", m.getCpf());
		assertEquals("pedro@exemplo.com", m.getEmail());
		// The country code 55 is prefixed to the typed number.
		assertEquals("5511987654321", m.getCelular());
		assertEquals("Tio", m.getRelacao());
		assertEquals(TerceiroTipoAutorizacao.AUTORIZADO_PARA_HOJE, m.getTipo());
		// 3 with cbAcompanhar checked. In the edit test, 2 loads as cbAcompanhar checked and
		// cbRetirar unchecked.
		assertEquals(3, m.getPermissoes());
		assertNotNull(m.getFoto());

		shadowOf(main).receiveResult(aberta, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		// A RESULT_OK from the form makes MainActivity run updateTerceiros() in its page.
		assertEquals("updateTerceiros();", shadowOf((WebView) main.findViewById(R.id.webView)).getLastEvaluatedJavascript());
	}

	@Test
	public void edicaoRecusaInvalidosEMostraErroDoServidor() throws Exception {
		// tipo 2 and permissoes 2 must load as spinner position 2 and only cbAcompanhar checked.
		String autorizacao = "{\"id\":77,\"nome\":\"Rita Dias\",\"cpf\":\"52998224725\",\"email\":null,"
				+ "\"celular\":\"5511987654321\",\"relacao\":\"Avó\",\"tipo\":2,\"permissoes\":2}";
		// aluno que o servidor não conhece: a resposta é ERROR
		TerceiroActivity t = abre(() -> main.doEditarTerceiro(String.format(PARAMS, 2999), autorizacao, "#123456", "#FEDCBA"));
		assertEquals("Rita Dias", texto(t, R.id.edNome));
		assertEquals("529.982.247-25", texto(t, R.id.edCpf));
		// The stored number loses its 55 prefix and is shown formatted.
		assertEquals("11 98765-4321", texto(t, R.id.edCelular));
		assertEquals(2, ((Spinner) t.findViewById(R.id.spTipo)).getSelectedItemPosition());
		assertFalse(((CheckBox) t.findViewById(R.id.cbRetirar)).isChecked());
		assertTrue(((CheckBox) t.findViewById(R.id.cbAcompanhar)).isChecked());

		texto(t, R.id.edNome, " ");
		// Each invalid field stops the save with its own message; after the three attempts nothing
		// has been sent.
		assertEquals(t.getString(R.string.nome_requerido), salva(t));
		texto(t, R.id.edNome, "Rita Dias");
		texto(t, R.id.edCpf, "12345678900");
		assertEquals(t.getString(R.string.cpf_invalido), salva(t));
		texto(t, R.id.edCpf, "52998224725");
		texto(t, R.id.edCelular, "1198");
		assertEquals(t.getString(R.string.celular_invalido), salva(t));
		assertTrue(enviadas().isEmpty());

		texto(t, R.id.edCelular, "11987654321");
		// Student 2999 is unknown to the server, so its error text comes back as the dialog
		// message, while the id 77 was sent.
		assertEquals("Aluno não encontrado", salva(t));
		assertEquals(77, enviadas().get(0).getId());
		// After the error the Save button is enabled again so the user can retry.
		espera("formulário devolvido", 10000, () -> t.findViewById(R.id.btSalvar).isEnabled());
		assertFalse(t.isFinishing());

		// celular gravado que nenhum país da lista inicia: o campo fica vazio e ele volta sem mudança
		TerceiroActivity outra = inicia(TerceiroActivity.class, new Intent(aberta).putExtra("autorizacao", autorizacao.replace("5511987654321", "4915112345678")));
		espera("lista de países", 20000, () -> ((Spinner) outra.findViewById(R.id.spPais)).getAdapter() != null);
		assertEquals("", texto(outra, R.id.edCelular));
		assertEquals("Aluno não encontrado", salva(outra));
		// The empty field does not replace the stored number; it is sent exactly as loaded.
		assertEquals("4915112345678", enviadas().get(1).getCelular());

		// voltar enquanto o salvamento espera: cancela sem aviso e sem mexer na tela que fechou
		espera("formulário devolvido", 10000, () -> outra.findViewById(R.id.btSalvar).isEnabled());
		ShadowDialog.reset();
		outra.findViewById(R.id.btSalvar).performClick();
		// Back immediately after Save cancels a save that is still running.
		outra.onBackPressed();
		// Waits up to 10 seconds for each running SaveThread, so anything it posts is queued
		// before the main looper is idled.
		for (Thread th : Thread.getAllStackTraces().keySet())
			if (th instanceof CadastroActivity.SaveThread)
				th.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		// After the cancel the Save button stays disabled.
		assertFalse(outra.findViewById(R.id.btSalvar).isEnabled());
		// só a resposta do servidor, se já chegou ao receptor ainda registrado, e nenhum aviso do cancelamento
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertEquals("Aluno não encontrado", shadowOf((AlertDialog) d).getMessage().toString());
	}
}
