package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import evnedor.android.AppTestBase;
import evnedor.android.R;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.FeedType;
import evnedor.core.enums.UsuarioTipo;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostagemTest.Scripts.class)
public class PostagemTest extends AppTestBase {

	/** Todos os scripts avaliados na página (o ShadowWebView guarda só o último). */
	@Implements(WebView.class)
	public static class Scripts extends ShadowWebView {
		static final List<String> lista = new CopyOnWriteArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			lista.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	private MainActivity main;

	private MainActivity logado(String telefone) throws Exception {
		cadastra(telefone, UsuarioTipo.PHONE);
		new Thread(() -> { try { for (int k = 0; k < 3; k++) { Thread.sleep(6000); for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { StringBuilder sb = new StringBuilder(); for (StackTraceElement el : e.getValue()) sb.append("\n   ").append(el); if (sb.toString().contains("evnedor")) System.out.println("DUMP " + k + " " + e.getKey().getName() + sb); } } } catch (Exception ex) {} }).start();
		iniciaServico();
		main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			; // o pedido de permissão do calendário
		Scripts.lista.clear();
		return main;
	}

	/** A página chama o handler na thread dela. */
	private static void pagina(Runnable chamada) throws InterruptedException {
		Thread t = new Thread(chamada);
		t.start();
		t.join();
	}

	private List<JsonObject> posts() {
		return backend.getComandosRecebidos("post_clip");
	}

	@Test
	public void mensagemDeTexto() throws Exception {
		logado("+5511990008001");
		WebView web = main.findViewById(R.id.webView);
		web.loadUrl(backend.getBaseUrl() + "mobile/chat.xhtml?grupo=7");
		EditText ed = main.findViewById(R.id.edMessage);
		assertEquals(View.GONE, ed.getVisibility());
		pagina(() -> main.doHabilitarEnviarMensagemChat(true, 7, 2001, FeedType.GRUPO_MENSAGENS.ordinal(), 1001, 3));
		espera("barra de mensagem", 5000, () -> ed.getVisibility() == View.VISIBLE);

		// texto vazio não posta nada
		ed.setText("   ");
		main.findViewById(R.id.btEnviar).performClick();
		ed.setText("Bom dia, professora");
		main.findViewById(R.id.btEnviar).performClick();
		assertEquals("", ed.getText().toString());
		espera("post_clip e aviso à página", 20000, () -> posts().size() == 1 && Scripts.lista.contains("updateChat();"));
		JsonObject clip = posts().get(0).getAsJsonObject("clip");
		assertEquals("Bom dia, professora", clip.get("mensagem").getAsString());
		assertEquals(ClipType.TEXTO.getValue(), clip.get("tipo").getAsInt());
		assertEquals(ClipStatus.POSTADO.ordinal(), clip.get("status").getAsInt());
		assertEquals(7, clip.get("grupo").getAsLong());
		assertEquals(1001, clip.get("responsavel_id").getAsLong());
		assertEquals(0, clip.getAsJsonArray("files").size());
		assertTrue(DatabaseHandler.getInstance(app).listClipsAEnviar().isEmpty());
	}

	@Test
	public void albumDeDuasImagensPeloDrive() throws Exception {
		System.out.println("T " + System.currentTimeMillis());
		logado("+5511990008002");
		System.out.println("T " + System.currentTimeMillis());
		pagina(() -> main.doHabilitarEnviarMensagemFeed(40, 2001, FeedType.CLIPS.ordinal(), "1A", 0, 0));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(app).grantPermissions(CompatibilityUtils.getStorageAndCameraPermission(app));
		main.findViewById(R.id.btCamera).performClick();
		Intent escolha = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		assertTrue(((Intent) escolha.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		Parcelable[] camera = escolha.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) camera[0]).getAction());
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) camera[1]).getAction());

		Intent sel = selecao(imagem("a.png", 40), imagem("b.png", 50));
		System.out.println("SEL " + sel.getClipData().getItemCount() + " " + sel.getClipData());
		shadowOf(main).receiveResult(escolha, Activity.RESULT_OK, sel);
		ConfirmPostActivity confirma = confirmacao();
		FlexboxLayout miniaturas = confirma.findViewById(R.id.vThumbs);
		System.out.println("FILHOS " + miniaturas.getChildCount() + " " + shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// remove b e acrescenta c
		miniaturas.getChildAt(1).performClick();
		confirma.findViewById(R.id.btRemover).performClick();
		espera("remoção", 10000, () -> miniaturas.getChildCount() == 1);
		confirma.findViewById(R.id.btAdd).performClick();
		Intent mais = shadowOf(confirma).getNextStartedActivityForResult().intent;
		shadowOf(confirma).receiveResult(mais, Activity.RESULT_OK, new Intent().setData(imagem("c.png", 60)));
		espera("miniaturas", 10000, () -> miniaturas.getChildCount() == 2);
		((EditText) confirma.findViewById(R.id.edLegenda)).setText("Passeio");
		confirma.findViewById(R.id.btEnviar).performClick();
		assertTrue(confirma.isFinishing());

		espera("upload e post_clip", 30000, () -> posts().size() == 2);
		JsonObject clip = posts().get(1).getAsJsonObject("clip");
		assertEquals("Passeio", clip.get("mensagem").getAsString());
		assertEquals(ClipType.GDOC_ALBUM.getValue(), clip.get("tipo").getAsInt());
		assertEquals(ClipStatus.POSTADO.ordinal(), clip.get("status").getAsInt());
		System.out.println("POSTS " + posts());
		System.out.println("SCRIPTS " + Scripts.lista);
	}

	private ConfirmPostActivity confirmacao() throws Exception {
		espera("ConfirmPostActivity", 10000, () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ConfirmPostActivity.class.getName(), intent.getComponent().getClassName());
		for (Object o : (java.util.List<?>) intent.getSerializableExtra("files")) { evnedor.android.data.ClipAlbum ca = (evnedor.android.data.ClipAlbum) o; System.out.println("ARQ " + ca.getName() + " " + ca.getHash() + " " + ca.getArquivo() + " " + new File(ca.getArquivo()).length() + " " + new String(Files.readAllBytes(new File(ca.getArquivo()).toPath()), "ISO-8859-1").substring(0, 60)); }
		System.out.println("T " + System.currentTimeMillis());
		ConfirmPostActivity c = inicia(ConfirmPostActivity.class, intent);
		espera("miniaturas", 10000, () -> c.findViewById(R.id.btEnviar).isEnabled());
		return c;
	}

	/** O provedor de documentos do aparelho, de onde vêm os arquivos escolhidos. */
	public static class Galeria extends ContentProvider {
		static final Map<Uri, String[]> arquivos = new HashMap<>();

		@Override
		public Cursor query(Uri uri, String[] projecao, String selecao, String[] args, String ordem) {
			String[] a = arquivos.get(uri);
			if (a == null)
				return null;
			MatrixCursor c = new MatrixCursor(projecao);
			Object[] linha = new Object[projecao.length];
			for (int i = 0; i < projecao.length; i++)
				linha[i] = projecao[i].equals("mime_type") ? a[1] : projecao[i].equals("_size") ? (Object) new File(a[0]).length() : projecao[i].equals("_display_name") ? new File(a[0]).getName() : null;
			c.addRow(linha);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return arquivos.get(uri)[1];
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private Uri arquivo(String nome, String tipo, byte[] conteudo) throws IOException {
		if (Galeria.arquivos.isEmpty())
			Robolectric.setupContentProvider(Galeria.class, "evnedor.teste.galeria");
		File f = new File(app.getCacheDir(), nome);
		Files.write(f.toPath(), conteudo);
		Uri uri = Uri.parse("content://evnedor.teste.galeria/" + nome);
		Galeria.arquivos.put(uri, new String[] { f.getAbsolutePath(), tipo });
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(f);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		return uri;
	}

	/** Uma foto PNG quadrada; o Robolectric a decodifica com o tamanho dado (fotos distintas, JPEGs distintos). */
	private Uri imagem(String nome, int lado) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB), "png", out);
		Uri uri = arquivo(nome, "image/png", out.toByteArray());
		ShadowBitmapFactory.provideWidthAndHeightHints(uri, lado, lado);
		return uri;
	}

	private static Intent selecao(Uri... uris) {
		ClipData dados = ClipData.newRawUri(null, uris[0]);
		for (int i = 1; i < uris.length; i++)
			dados.addItem(new ClipData.Item(uris[i]));
		Intent i = new Intent();
		i.setClipData(dados);
		return i;
	}
}
